package com.dorsalia.ffmpeg;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges files of different codecs or sample rates by re-encoding them into one mp3; with
 * transition "1" each file fades in and out over one second. The foreground notification and the
 * flag report are those of the same-codec merge.
 */
public class MergeAudioWithDiffrentCodec extends mergeAudiosamecodec
{
	public static void MergeAudio(final List<String> audiolist,final String transition,final Context context,final String output_path,final String title)
	{
		TotalTime=0;
		List<Long> durations=new ArrayList<Long>();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		for(int i=0;i<audiolist.size();i++)
		{
			String total_time = null;
			try
			{
				retriever.setDataSource(audiolist.get(i));
				total_time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// When metadata has no duration, a muted MediaPlayer supplies one in ms.
				if(total_time==null)
				{
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(audiolist.get(i));
					player.prepare();
					player.setVolume(0, 0);
					total_time=(""+player.getDuration());
					player.release();
				}
			}
			catch(Exception e){}
			long duration=0;
			try
			{
				duration=Long.parseLong(total_time);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			durations.add(duration);
			TotalTime+=duration;
		}

		Intent i=new Intent(context,progressService.class);
		i.putExtra("totaltime",""+TotalTime);
		context.startService(i);
		final String progress = servicestart.getProgressFilePath();

		// Every input is decoded and joined by the concat filter, which brings them to one sample
		// rate and layout; with transition "1" each one first gets a fade in and a fade out.
		final List<String> command=new ArrayList<String>();
		command.add("-progress");
		command.add(progress);
		String filter="";
		String labels="";
		for(int k=0;k<audiolist.size();k++)
		{
			command.add("-i");
			command.add(audiolist.get(k));
			if("1".equals(transition))
			{
				filter+="["+k+":a]afade=t=in:d=1,afade=t=out:st="+(Math.max(0,durations.get(k)-1000)/1000.0)+":d=1[a"+k+"];";
				labels+="[a"+k+"]";
			}
			else
			{
				labels+="["+k+":a]";
			}
		}
		String[] tail={"-filter_complex",filter+labels+"concat=n="+audiolist.size()+":v=0:a=1[out]","-map","[out]","-vn","-acodec","libmp3lame",
				"-metadata","title="+title,"-metadata","album="+"AudioMerge","-y",output_path};
		for(String s:tail)
			command.add(s);

		new Thread(new Runnable()
		{
			public void run()
			{
				if(Videokit.getInstance().process(command.toArray(new String[0])))
				{
					reportSuccessFlag(context,2);
				}
				else
				{
					reportSuccessFlag(context,3);
				}
				((MergeAudioWithDiffrentCodec)context).stop();
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId)
	{
		MergeAudio(intent.getStringArrayListExtra("audiolist"), intent.getStringExtra("transition"),
				MergeAudioWithDiffrentCodec.this, intent.getStringExtra("outputpath"), intent.getStringExtra("title"));
		return START_NOT_STICKY;
	}
}
