/*
 * Carries a number, a text and a label together with the entries of a directory. writeCustom sends
 * them along with each file's name, length and contents, while readCustom takes back only the
 * number and text after the inherited ProfilingData fields. It reports itself as neither
 * replayable nor streamed.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.util.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DirectoryUploadRequest extends ProfilingData {
	private boolean includeContent;
	private String text;
	private int number;
	private File directory;
	private String label;

	public DirectoryUploadRequest() {
		this(true);
	}

	public DirectoryUploadRequest(boolean includeContent) {
		this.includeContent = includeContent;
	}

	@Override
	public boolean isReplayable() {
		return false;
	}

	@Override
	public boolean isStreamed() {
		return false;
	}

	@Override
	public void readCustom(CustomDataInput reader, int version) throws IOException {
		super.readCustom(reader, version);
		number = reader.readInt();
		byte[] bytes = new byte[reader.readInt()];
		reader.readFully(bytes);
		// The text is read as an int length followed by UTF-8 bytes, the same encoding writeCustom
		// uses.
		text = new String(bytes, "UTF-8");
	}

	@Override
	public synchronized void writeCustom(CustomDataOutput writer, int version) throws IOException {
		// When includeContent is false, nothing else is written; the default constructor sets it
		// to true.
		writer.writeBoolean(includeContent);
		if(includeContent) {
			writer.writeInt(number);
			// text must be set before writing with content included, because getBytes is called on
			// it directly.
			byte[] bytes = text.getBytes("UTF-8");
			writer.writeInt(bytes.length);
			writer.write(bytes);
			writer.writeUTF(label);
			if(directory != null && directory.isDirectory()) {
				File[] files = directory.listFiles();
				if(files != null) {
					writer.writeInt(files.length);
					for (File file : files) {
						writer.writeUTF(file.getName());
						if(file.isFile()) {
							// Each entry gets its name and an int length; directories and other
							// non-files get length 0 and no content, and a missing directory or a
							// failed listing writes an entry count of 0.
							writer.writeInt((int) file.length());
							FileInputStream is = new FileInputStream(file);
							try {
								StreamUtil.copy(is, writer);
							} finally {
								is.close();
							}
						} else {
							writer.writeInt(0);
						}
					}
				} else {
					writer.writeInt(0);
				}
			} else {
				writer.writeInt(0);
			}
		}
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}
}
