/*
 * Runs a CSV file through a subclass row by row: processCsv picks the file from the first argument
 * or the default name, splits each line on the field separator, and hands the fields with a
 * 1-based row number to parseLine. The returned strings are joined, each followed by a newline,
 * and getField gives subclasses indexed access with a fallback.
 */
package eu.lordedor.serena.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public abstract class CsvParser {

	/**
	 * String.split reads the separator as a regex, so any metacharacters in a custom separator
	 * must be escaped.
	 */
	private static final String DEFAULT_FIELD_SEPARATOR = ";;";

	private String fieldSeparator;


	//////////////////////////////////////////////////////////////////////////

	public CsvParser() {
		this(DEFAULT_FIELD_SEPARATOR);
	}

	//////////////////////////////////////////////////////////////////////////

	public CsvParser(String fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	public String processCsv(String defaultCsvFileName, String[] args)
			throws IOException {
		
		String ret = "";
		
		File csvFile = retrieveCsvFile(defaultCsvFileName, args);
		BufferedReader in = null;
		
		try {
			in = new BufferedReader(new FileReader(csvFile));

			int rowIndex = 1;
			String str;
			
			while ((str = in.readLine()) != null) {

				// Trailing empty fields are dropped by split, so "a;;b;;" yields two fields and a
				// third lookup falls back to the default in getField.
				String[] fields = str.split(getFieldSeparator());
				ret += parseLine(rowIndex, fields) + "\n";
				rowIndex++;
			}
		} finally {
			if (in != null)
				in.close();
		}
		
		return ret;
		
	}

	//////////////////////////////////////////////////////////////////////////

	protected abstract String parseLine(int row, String[] fields);


	//////////////////////////////////////////////////////////////////////////
	
	private File retrieveCsvFile(String defaultCsvFileName, String[] args) {

		String fileName = null;
		
		// When arguments are given, only the first one is used as the file name.
		if (args.length == 0) {
			fileName = defaultCsvFileName;
		} else {
			fileName = args[0];
		}

		return new File(fileName);
	}

	//////////////////////////////////////////////////////////////////////////

	public String getFieldSeparator() {
		return fieldSeparator;
	}

	//////////////////////////////////////////////////////////////////////////

	public String getField(String[] fields, int index, String def) {
		String ret = def;
		try {
			// Single quotes are doubled, so "O'Neil" becomes "O''Neil". When fields is null or the
			// index is out of range, def is returned without this change.
			ret = fields[index];
			// replaces apices in values
			ret = ret.replace("'", "''");
		} catch (Exception ex) {
			// ignore NullPointer and ArrayOutOfBound
		}
		return ret;
	}

	//////////////////////////////////////////////////////////////////////////
}
