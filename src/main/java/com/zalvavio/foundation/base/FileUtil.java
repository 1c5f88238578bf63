/*
 * Wraps creating and opening files so that each IOException passes through logIoError before it is
 * rethrown, or, in ensureFile, is turned into a false result. logIoError only reports failures
 * whose message mentions too many open files, and only once the static errorLogger has been set.
 * The String-path and File overloads behave alike, and openOutput opens with append false, which
 * truncates an existing file.
 */
package com.zalvavio.foundation.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileUtil
{
	
	public static boolean exists(String path)
	{
		return existsOrCreate(path, false);
	}
	/**
	 * The path only becomes a File here; ensureFile decides what create means.
	 */
	public static boolean existsOrCreate(String path, boolean create)
	{
		File f = new File(path);
		return ensureFile(f,create);
	}
	
	public static boolean exists(File file)
	{
		return ensureFile(file, false);
	}

	/**
	 * Without create, this only reports existence. With create, it returns true when the file
	 * exists or creating it succeeds, and false after any IOException.
	 */
	public static boolean ensureFile(File file, boolean create)
	{
		if (!create)
		{
			return file.exists();
		}
		boolean result = false;
		OutputStream stream = null;
		try
		{
			// a missing file is created by opening it for appending, which keeps one made meanwhile
			if (!file.exists())
			{
				stream = new FileOutputStream(file, true);
				stream.close();
				result = true;
			}
			else
			{
				result = true;
			}
		}
		catch (IOException e)
		{
			logIoError(e);
		}
		finally
		{
			try
			{
				// Normally already closed above; this close matters only when the first close
				// threw.
				if (stream != null) stream.close();
			}
			catch(IOException e){}
		}
		return result;
	}

	
	
	public static FileInputStream openInput(File file) throws IOException
	{
		try
		{
			return new FileInputStream(file);
		}
		catch(IOException ex)
		{
			logIoError(ex);
			throw ex;
		}
	}
	
	public static FileInputStream openInput(String path) throws IOException
	{
		try
		{
			return new FileInputStream(path);
		}
		catch(IOException ex)
		{
			logIoError(ex);
			throw ex;
		}
	}
	
	public static FileOutputStream openOutput(File file) throws IOException
	{
		try
		{
			return openOutputAppend(file, false);
		}
		catch(IOException ex)
		{
			// openOutputAppend has already passed the error to logIoError, so a failure here is
			// logged twice before it is rethrown.
			logIoError(ex);
			throw ex;
		}
	}

	public static FileOutputStream openOutputAppend(File file, boolean append) throws IOException
	{
		try
		{
			return new FileOutputStream(file,append);
		}
		catch(IOException ex)
		{
			logIoError(ex);
			throw ex;
		}
	}

	public static FileOutputStream openOutput(String path) throws IOException
	{
		try
		{
			return openOutputAppend(path, false);
		}
		catch(IOException ex)
		{
			logIoError(ex);
			throw ex;
		}
	}
	
	public static FileOutputStream openOutputAppend(String path, boolean append) throws IOException
	{
		try
		{
			return new FileOutputStream(path,append);
		}
		catch(IOException ex)
		{
			logIoError(ex);
			throw ex;
		}
	}
	
	public static RandomAccessFile openRandomAccess(File file, String mode) throws IOException
	{
		try
		{
			return new RandomAccessFile(file,mode);
		}
		catch(IOException ex)
		{
			logIoError(ex);
			throw ex;
		}
	}
	
	public static RandomAccessFile openRandomAccess(String path, String mode) throws IOException
	{
		try
		{
			return new RandomAccessFile(path,mode);
		}
		catch(IOException ex)
		{
			logIoError(ex);
			throw ex;
		}
	}

	public static void logIoError(IOException ex)
	{
		if (ex.getMessage().indexOf("Too many open files") != -1)
		{
			if (errorLogger != null)
			{
				errorLogger.fatal(ex.getMessage());
			}
		}
		
	}
	/**
	 * Null until assigned from outside; while it is null, logIoError reports nothing.
	 */
	static public AppEnvironment errorLogger;
}
