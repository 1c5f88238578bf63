package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An outputstream which rolls the log as soon as the specified
 * size has been reached.
 * 
 */
public final class RollingLogStream extends OutputStream{
	public static final String RCS_VERSION="$Name: nirvana_3_1 $ - $Revision: 1.6 $";

    /** Chosen file to write to */
	private FileOutputStream file;

    /** Path to log */
	private final String path;

    /** Maxsize in bytes */
	private final long maxSize;

    /** Current size in bytes */
	private long currentSize;

	/**
	 * Creates a new output stream to write to the chosen file, when
	 * maxsize is reached the log is rolled
	 * @param filename name of the file to be rolled
	 * @param maxFileSize the maxiumum file size before rolling the log
	 * @throws IOException 
	 */
	public RollingLogStream(String filename, long maxFileSize) throws IOException {
		path = filename;
		try{
			File existingFile = new File(path);
			currentSize = existingFile.length();
		}
		catch (Exception e){
			currentSize = 0;
		}
		maxSize = maxFileSize;
		file = FileUtil.openOutputAppend(path, true);
	}

    /** 
     * Write a byte to file, if maxsize is reached the log is rolled
     * @param b the byte to be written
     * @throws IOException 
     */
	@Override
	public final void write(int b) throws IOException{
		file.write(b);
		currentSize += 1;
		rotateIfFull();
	}

    /** 
     * Write an array of bytes to file, if maxsize is reached the log is rolled
     * @param b an array of bytes to write 
     * @throws IOException 
     */
	@Override
	public final void write(byte[] b) throws IOException{
		file.write(b);
		currentSize += b.length;
		rotateIfFull();
	}

    /** 
     * Write an array of bytes to file, if maxsize is reached the log is rolled
     * @param b an array of bytes to write 
     * @param off the starting offset of the bytes to be written
     * @param len the amount of bytes to be written
     * @throws IOException 
     */
	@Override
	public final void write(byte[] b, int off, int len) throws IOException{
		file.write(b, off, len);
		currentSize += len;
		rotateIfFull();
	}
    
    /** 
     * Flush all remaining pending writes
     * @throws IOException 
     */
	@Override
	public final synchronized void flush() throws IOException {
		file.flush();
	}
    
    /** 
     * Force the logs to roll
     * @throws IOException 
     */
	public final void forceRotate() throws IOException {
		currentSize = maxSize +1;
		rotateIfFull();
	}
	
    /**
     * Roll the log if the maximum file limit has been exceeded
     * @throws IOException 
     */
	private void rotateIfFull() throws IOException {
		//compare if currentsize is bigger than max allowed size
		if (currentSize > maxSize){
			//if so then output to file the last entry
			try{
				file.write("<<<<<<<<<< Log has been closed and a new one created >>>>>>>>>>>>".getBytes());
				}
			catch (Exception e){
			}
			//finish writing to log and close
			file.close();
			// a file to store the oldlog
			File oldFile = new File(path + "_old");
			// delete oldlog if exist
			try
			{
				oldFile.delete();
			}
			catch (Exception e){
			}
			// rename the old log to .._old name 
			try{
				File nFile = new File(path);
				nFile.renameTo(oldFile);
			}
			catch (Exception e){
				
			}
			// reset counter
			currentSize = 0;
			// create a new empty log file
			file = FileUtil.openOutputAppend(path, true);
		}
	}
}
