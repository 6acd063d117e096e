/*
 * Holds INI-style configuration in memory as named sections of key-value pairs, kept in insertion
 * order by linked maps. Each constructor parses its input line by line with loadConfig. set, get
 * and remove then edit the maps, and both save methods write every section back out through
 * saveConfig. Loading from a path is skipped when the file does not exist, which leaves the
 * configuration empty.
 */
package com.britelix.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UCamIniUtils {

	/**
	 * When null or blank, saveConfig ends each line with a platform newline instead of this value.
	 */
	private String mSeparator;   //每个键值间的分割符
	/**
	 * Used only by the stream constructor and save(OutputStream); the path-based constructor and
	 * save() use FileReader and FileWriter, which take the platform default charset.
	 */
	private String mCharSet;
	private String mFilePath;    // 文件路径
	/**
	 * Maps each section name to its Section; insertion order decides the order in which sections
	 * are written back.
	 */
	private LinkedHashMap<String, Section> mSections;

	public UCamIniUtils(String filePath)
	{
		this.mSeparator = null;
		this.mCharSet ="UTF-8";
		this.mSections = new LinkedHashMap<String, Section>();

		mFilePath = filePath;
		File file = new File(filePath);

		// A missing file gives an empty configuration, and a later save() creates it at mFilePath.
		if (file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				loadConfig(reader);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always decodes as UTF-8, because setCharSet can only be called after construction.
	 */
	public UCamIniUtils(InputStream inputStream)
	{
		this.mSeparator = null;
		this.mCharSet ="UTF-8";
		this.mSections = new LinkedHashMap<String, Section>();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream, this.mCharSet));
			loadConfig(reader);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

	}

	public void setCharSet(String charSet)
	{
		this.mCharSet = charSet;
	}


	/**
	 * 在section节点下添加一个键值对
	 * @param section
	 * @param key
	 * @param value
	 */
	public void set(String section, String key, Object value)
	{
		Section sec = mSections.get(section);

		// A section is created on first use, so set works for new section names; an existing key
		// in the section is overwritten.
		if (sec == null)
			sec = new Section();
		sec.setName(section);
		sec.set(key, value);
		mSections.put(section, sec);
	}

	public Section get(String section) {
		return mSections.get(section);
	}

	/**
	 * 获取section节点下的key的值
	 * @param section
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Object get(String section, String key, Object defaultValue)
	{
		Section sec = mSections.get(section);
		if (sec != null)
		{
			Object value = sec.get(key);
			// Blank values count as absent: a loaded line "name= " stores " ", so this returns
			// defaultValue.
			if (value == null || value.toString().trim().equals(""))
				return defaultValue;
			else
				return value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * 删除section节点
	 * @param section
	 */
	public void remove(String section)
	{
		mSections.remove(section);
	}

	/**
	 * 删除此section节点下的某一值对
	 * @param section
	 * @param key
	 */
	public void remove(String section, String key)
	{
		Section sec = mSections.get(section);
		if (sec != null) {
			// getValues returns the section's live map, so the removal shows in the next save.
			sec.getValues().remove(key);
		}
	}

	/**
	 * 保存到输出流
	 *  @param outStream
	 */
	public void save(OutputStream outStream) {
		// saveConfig closes the writer, which also closes outStream.
		try {
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(outStream, mCharSet));
			saveConfig(writer);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存到文件
	 */
	public void save()
	{
		// Overwrites the whole file at the path given to the constructor.
		File file = new File(this.mFilePath);
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			saveConfig(writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load the sections from the reader.
	 */

	private void loadConfig(BufferedReader reader)
	{
		// The header must be the entire raw line: "[video]" gives section "video", while "
		// [video]" is not a header.
		Pattern nodePattern = Pattern.compile("^\\[.*\\]$");
		Section confNode = null;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = nodePattern.matcher(line);
				if (matcher.matches())
				{
					line = line.trim();
					confNode = new Section();
					confNode.setName(line.substring(1, line.length() - 1));
					// A repeated header replaces the earlier section and all of its keys.
					mSections.put(confNode.getName(), confNode);
				}
				else
				{
					// Keys and values are kept untrimmed. Lines that split into other than two
					// parts, such as "a=b=c" or "flag", are skipped, and pairs that come before
					// any header are dropped because confNode is still null.
					String[] lineList =line.split("=");
					if (lineList!=null&&lineList.length==2)
					{
						if(confNode!=null)
							confNode.set(lineList[0], lineList[1]);
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void saveConfig(BufferedWriter writer)
	{
		try {
			// Computed once, so every line in the output ends the same way.
			boolean add_window_break_fg = (writer != null) && (mSeparator != null) && !(mSeparator.trim().equals(""));

			for (Section section : this.mSections.values()) {
				writer.write("[" + section.getName() + "]");

				if (add_window_break_fg) {
					writer.write(mSeparator);
				} else {
					writer.newLine();
				}
				for (Map.Entry<String, Object> entry : section.getValues().entrySet()) {
					// Entries with a null key or value are skipped without writing a line
					// terminator.
					if ((entry.getKey() == null)|| (entry.getValue() == null)) {
						continue;// if empty, continue
					} else {
						writer.write(entry.getKey());
						writer.write("=");
						writer.write(entry.getValue().toString());
					}
					if (add_window_break_fg) {
						writer.write(mSeparator);
					} else {
						writer.newLine();
					}
				}
			}

			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public class Section {
		private String name;
		private LinkedHashMap<String, Object> values;

		public Section() {
			this.values = new LinkedHashMap<String, Object>();
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void set(String key, Object value) {
			this.values.put(key, value);
		}

		public Object get(String key) {
			return this.values.get(key);
		}

		public LinkedHashMap<String, Object> getValues() {
			return this.values;
		}
	}

}
