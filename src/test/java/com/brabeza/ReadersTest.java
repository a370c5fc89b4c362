/*
 * Tests both readers against workbooks written with Apache POI into a temporary directory:
 * ExcelReader reads .xlsx files and WorkbookReader reads .xls files. write builds a first sheet
 * from a grid of values. rows flattens each loaded row to a comparable string. assertSheet holds
 * the result both readers must give for SHEET.
 */
package com.brabeza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadersTest {
	/** An empty caption marks the text column; the row without text is blank. */
	private static final Object[][] SHEET = {
		{"", "Owner", "Size"},
		{"Alpha", "Ann", 12},
		{"", "nobody"},
		{"Beta", "Bob", true},
	};

	/**
	 * JUnit gives each test a fresh directory, so file names may repeat across tests.
	 */
	@TempDir
	Path dir;

	/** Writes the cells (String, Number, Boolean or null for no cell) to the workbook's first sheet, then to a file. */
	private String write(Workbook wb, String name, Object[][] cells) throws IOException {
		Sheet sheet = wb.createSheet();
		for (int r = 0; r < cells.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < cells[r].length; c++) {
				// The Java type picks the cell type. A null creates no cell, which is how the
				// sparse-row test gets a row lacking its first two cells.
				if (cells[r][c] instanceof String) row.createCell(c).setCellValue((String) cells[r][c]);
				else if (cells[r][c] instanceof Boolean) row.createCell(c).setCellValue((Boolean) cells[r][c]);
				else if (cells[r][c] != null) row.createCell(c).setCellValue(((Number) cells[r][c]).doubleValue());
			}
		}
		Path file = dir.resolve(name);
		// Listing wb in the try also closes the workbook after it has been written.
		try (wb; OutputStream out = Files.newOutputStream(file)) {
			wb.write(out);
		}
		return file.toString();
	}

	/**
	 * Only the first two attributes are shown, since the test sheets have at most two free
	 * columns.
	 */
	private static List<String> rows(SheetData sheet) {
		return sheet.rows.stream()
				.map(r -> r.fileName + "|" + r.text + "|order " + r.order + "|count " + r.count + "|" + Arrays.toString(Arrays.copyOf(r.attributes, 2)))
				.collect(Collectors.toList());
	}

	private static void assertSheet(SheetData sheet) {
		// The empty caption in column 0 is not listed, so only Owner and Size are captions and the
		// third slot stays null.
		assertArrayEquals(new String[] {"Owner", "Size", null}, Arrays.copyOf(sheet.headers, 3));
		// The blank row is dropped, and the kept rows get codes 1 and 2 with orders 1 and 2. The
		// number 12 reads as "12" and true reads as "TRUE".
		assertEquals(List.of("1|Alpha|order 1|count 1|[Ann, 12]", "2|Beta|order 2|count 1|[Bob, TRUE]"), rows(sheet));
	}

	@Test
	void excelReaderLoadsXlsx() throws Exception {
		assertSheet(new ExcelReader().loadWorkbook(write(new XSSFWorkbook(), "sheet.xlsx", SHEET)));
	}

	@Test
	void workbookReaderLoadsXls() throws Exception {
		assertSheet(new WorkbookReader().loadWorkbook(write(new HSSFWorkbook(), "sheet.xls", SHEET)));
	}

	@Test
	void bothReadersGiveTheSameRowsWithASparseRow() throws Exception {
		Object[][] cells = {
			{"Owner", "Size", ""},
			{"Ann", 12, "Alpha"},
			{null, null, "Sparse"},
		};
		List<String> xlsx = rows(new ExcelReader().loadWorkbook(write(new XSSFWorkbook(), "twin.xlsx", cells)));
		List<String> xls = rows(new WorkbookReader().loadWorkbook(write(new HSSFWorkbook(), "twin.xls", cells)));
		// Column 2 holds the text here, so Owner and Size still become attributes 0 and 1. The
		// sparse row's absent cells read as empty strings, which prints as "[, ]".
		assertEquals(List.of("1|Alpha|order 1|count 1|[Ann, 12]", "2|Sparse|order 2|count 1|[, ]"), xlsx);
		assertEquals(xlsx, xls);
	}

	@Test
	void missingFileOrNumericCaptionGivesReadException() throws Exception {
		String missing = dir.resolve("missing").toString();
		// Each reader must keep the IOException from opening the missing file as the cause.
		assertInstanceOf(IOException.class, assertThrows(ReadException.class, () -> new ExcelReader().loadWorkbook(missing)).getCause());
		assertInstanceOf(IOException.class, assertThrows(ReadException.class, () -> new WorkbookReader().loadWorkbook(missing)).getCause());
		// A caption row holding the number 2026 must make both readers fail.
		Object[][] year = {{2026, ""}};
		String xlsx = write(new XSSFWorkbook(), "year.xlsx", year);
		String xls = write(new HSSFWorkbook(), "year.xls", year);
		assertThrows(ReadException.class, () -> new ExcelReader().loadWorkbook(xlsx));
		assertThrows(ReadException.class, () -> new WorkbookReader().loadWorkbook(xls));
	}
}
