/*
 * Writes UTF-8 text records to a new file named folder + prefix + current milliseconds, ending
 * each record with "|eof|" and a newline.
 */
package com.ixdeto.tinytab.utilidades;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogger {
	private FileOutputStream file;
	private BufferedWriter fw;
	
	/**
	 * folder is joined to prefix directly, so it needs a trailing separator; if opening fails, log
	 * does nothing.
	 */
	public void openLog(String prefix,String folder){
		try {
			file = new FileOutputStream(folder + prefix + System.currentTimeMillis());
			fw = new BufferedWriter(new OutputStreamWriter(file, "UTF8"));
		} catch (Exception e) { fw=null; }
	}
	public void closeLog(){
		try {
			if (fw != null) fw.close();
			if (file != null) file.close();
		} catch (Exception ignored) { }
	}

	public void log(String s) {
		if (fw == null)
			return;
		try {
			fw.write(s);
			fw.write("|eof|");
			fw.write('\n');
		} catch (IOException e) {
		}
	}
}
