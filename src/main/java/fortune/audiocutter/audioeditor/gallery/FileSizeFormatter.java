/*
 * Turns a byte count into a readable size, picking Byte, KB, MB or GB at 1024-based thresholds and
 * printing two decimals, except for exact 1 KB, 1 MB and 1 GB.
 */
package fortune.audiocutter.audioeditor.gallery;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    public String formatSize(long totalSize) {
        DecimalFormat formater = new DecimalFormat("0.00");
        if (totalSize < 1024) {
            return totalSize + " Byte";
        } else if (totalSize < 1048576) {
            if (totalSize == 1024) {
                return "1 KB";
            }
            // Example: 1536 bytes gives 1536 / 1024 = 1.5, printed as "1.50 KB".
            return formater.format((float) (totalSize / 1024.0d)) + " KB";
        } else if (totalSize < 1073741824) {
            if (totalSize == 1048576) {
                return "1 MB";
            }
            return formater.format((float) (totalSize / 1048576.0d)) + " MB";
        } else if (totalSize == 1073741824) {
            return "1 GB";
        } else {
            return formater.format((float) (totalSize / 1.073741824E9d)) + " GB";
        }
    }
}
