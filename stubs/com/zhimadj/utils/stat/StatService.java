// Replacement of the maker's library class com.zhimadj.utils.stat.StatService: keeps statistics events in a local file, sends nothing.
package com.zhimadj.utils.stat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;

import com.zhimadj.utils.LogUtils;

public class StatService
{
	private final File file;

	public StatService(Context context)
	{
		file = new File(context.getFilesDir(), "stat_events.log");
	}

	/** Appends one JSON event as a line. */
	public synchronized void add(String json)
	{
		if (json == null)
			return;
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file, true);
			out.write((json + "\n").getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			LogUtils.d("StatService.add failed: " + e);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
}
