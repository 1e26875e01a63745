package com.ixdeto.tinytab.utilidades;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder, e.g. an exported stats report with its images.
 */
public class ZipperUtil {

	/**
	 * Writes the contents of dir, subfolders included, into zipFile. Entry names are relative to
	 * dir, so links between the files keep working once unzipped.
	 */
	public void compressDirectory(String dir, String zipFile) throws Exception {
		File raiz = new File(dir);
		if (!raiz.isDirectory())
			throw new IOException("not a directory: " + dir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			anyadeDirectorio(zos, raiz, "");
		} finally {
			zos.close();
		}
	}

	private void anyadeDirectorio(ZipOutputStream zos, File dir, String prefijo) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		byte[] buffer = new byte[8192];
		for (File f : files) {
			String nombre = prefijo + f.getName();
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(nombre + "/"));
				zos.closeEntry();
				anyadeDirectorio(zos, f, nombre + "/");
			} else {
				zos.putNextEntry(new ZipEntry(nombre));
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
				try {
					int n;
					while ((n = in.read(buffer)) != -1)
						zos.write(buffer, 0, n);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		}
	}
}
