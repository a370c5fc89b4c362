/*
 * Loads the first sheet of the workbook named by the first argument, then prints its free-column
 * captions and one line per row with the row's code, text and the value under each caption.
 */
package com.brabeza.example;

import java.util.Arrays;

import com.brabeza.ExcelReader;
import com.brabeza.ExcelRow;
import com.brabeza.ReadException;
import com.brabeza.SheetData;
import com.brabeza.WorkbookReader;

/** Prints the first sheet of the workbook named on the command line. */
public class PrintSheet {
	public static void main(String[] args) {
		String path = args[0];
		try {
			// Only a name ending in ".xls" goes to WorkbookReader; any other name, such as
			// "book.xlsx", goes to ExcelReader.
			SheetData sheet = path.endsWith(".xls") ? new WorkbookReader().loadWorkbook(path) : new ExcelReader().loadWorkbook(path);
			// The captions are counted up to the first null header, at most 30, and each row
			// prints only that many attributes.
			int captions = 0;
			while (captions < sheet.headers.length && sheet.headers[captions] != null) captions++;
			System.out.println("captions: " + String.join(" | ", Arrays.copyOf(sheet.headers, captions)));
			for (ExcelRow row : sheet.rows) {
				System.out.println(row.fileName + ": " + row.text + " | " + String.join(" | ", Arrays.copyOf(row.attributes, captions)));
			}
		} catch (ReadException e) {
			System.out.println("cannot read " + path + ": " + e.getMessage() + " (" + e.getCause() + ")");
		}
	}
}
