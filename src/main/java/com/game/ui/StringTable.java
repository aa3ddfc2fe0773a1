package com.game.ui;

import java.io.InputStream;
import java.util.Vector;

/**
 * The game's texts by id, read once from "/strings.txt": UTF-8, line i is text i, and a
 * backslash followed by 'n' in a line stands for a line break.
 */
public class StringTable {
	private static StringTable instance;
	private char[][] texts;

	private StringTable() {
		Vector lines = new Vector();
		try {
			InputStream in = DrawUtil.openStream("/strings.txt");
			String text = new String(DrawUtil.readBytes(in), "UTF-8");
			int start = 0;
			while (start <= text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				lines.addElement(unescape(line).toCharArray());
				start = end + 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.texts = new char[lines.size()][];
		lines.copyInto(this.texts);
	}

	public static StringTable getInstance() {
		if (instance == null) {
			instance = new StringTable();
		}
		return instance;
	}

	private static String unescape(String line) {
		StringBuffer sb = new StringBuffer(line.length());
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The text with this id; empty when the table has no such line. */
	public char[] get(short id) {
		if (id < 0 || id >= this.texts.length) {
			return new char[0];
		}
		return this.texts[id];
	}

	public void appendTo(short id, StringBuffer sb) {
		sb.append(this.get(id));
	}
}
