/*
 * Reads the first sheet of an .xls workbook through Apache POI's HSSF classes into a SheetData.
 * The first row's captions are matched against a static string table to give each column a numeric
 * type. Each later row that isn't blank is read cell by cell by those types into an ExcelRow, and
 * its comma-separated category names become Category and ColumnLink entries. After all rows are
 * read, each row is linked to the rows whose path is its own path plus a dot and a suffix.
 * CodeList.stopFlag is read once at entry and ends the loops early when set.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;

/**
 * Keeps per-load state in instance fields, so one instance should not run two loads at the same
 * time; each call to loadWorkbook resets that state first.
 */
public class WorkbookReader {
    /**
     * Result of the current load, replaced by a new SheetData at the start of every loadWorkbook
     * call; the helper methods read its columnTypes map.
     */
    private SheetData data;
    /**
     * Number of unmatched captions taken as extra text columns so far; it is also the next free
     * slot in data.headers and is reset to zero for each load.
     */
    int headerCount = 0;
    /**
     * Lookup table of captions and message parts, indexed by position and filled once by the
     * static block below.
     */
    private static final String[] strings;

    /**
     * Reads a cell as a yes/no value by trying three readings in turn: a string whose lower-case
     * form equals strings[0], then a number above zero (1 gives true, 0 or -2 give false), then a
     * boolean cell holding true. A string cell that doesn't match returns false at once without
     * trying the other readings.
     */
    private boolean isTrueCell(HSSFCell cell) {
        try {
            if (!cell.getRichStringCellValue().getString().toLowerCase().equals(strings[0])) {
                return false;
            }
            return true;
        } catch (Exception e) {
            try {
                if (!(cell.getNumericCellValue() > 0.0D)) {
                    return false;
                }
                return true;
            } catch (Exception e1) {
                return cell.getCellType() == CellType.BOOLEAN && cell.getBooleanCellValue();
            }
        }
    }

    /**
     * Maps a column index to the type code set from the header row, or -1 when the header row gave
     * that column no type.
     */
    private int columnType(int coln) {
        Integer i = data.columnTypes.get(coln);
        return i != null ? i.intValue() : -1;
    }

    /**
     * Decides whether a data row holds nothing worth loading by joining the string text of its
     * cells in columns of type 0, 1, 3, 4 and 6. Cells that are null or give no string throw
     * inside the try and add nothing, so only string content counts. An empty row reports
     * getLastCellNum as -1, the loop never runs, and the row counts as blank.
     */
    private boolean isBlankRow(HSSFRow row) {
        boolean stop = CodeList.stopFlag;
        int i = row.getLastCellNum();
        StringBuffer sbuf = new StringBuffer();
        for (short j = 0; j < i; j++) {
            HSSFCell cell = row.getCell(j);
            switch (columnType(j)) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 6:
                    try {
                        sbuf.append(cell.getRichStringCellValue().getString());
                    } catch (Exception e) {
                    }
                    break;

            }
            if (stop)
                break;
        }

        // Whitespace-only text also counts as blank, because of the trim.
        return sbuf.toString().trim().length() <= 0;
    }

    /**
     * Turns a cell into display text: its string if it has one, else its number through BigDecimal
     * so 3.0 becomes "3" and 2.50 becomes "2.5", else "TRUE" or "FALSE" for a boolean cell, else
     * an empty string. Callers pass only non-null cells.
     */
    private String cellText(HSSFCell cell) {
        String result;
        try {
            result = cell.getRichStringCellValue().getString();
        } catch (Exception e) {
            try {
                result = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            } catch (Exception e1) {
                result = cell.getCellType() == CellType.BOOLEAN ? (cell.getBooleanCellValue() ? "TRUE" : "FALSE") : "";
            }
        }
        return result;
    }

    /**
     * True when key is path plus one more dotted part, for example path "2" with key "2.1"; a key
     * with no dot makes substring throw, which gives false, as does a null path.
     */
    private boolean isSameParent(String path, String key) {
        try {
            return path.equals(key.substring(0, key.lastIndexOf('.')));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the file as an HSSF workbook and reads only sheet 0. A file that can't be opened or
     * read is rethrown as ReadException; most bad cell values also raise ReadException, with a
     * message built from the table and the one-based row number.
     */
    public SheetData loadWorkbook(String fileName)
            throws ReadException {
        // Captured once; when set, the row loop below breaks before reading any row, and later
        // loops stop early too.
        boolean stop = CodeList.stopFlag;
        data = new SheetData();
        headerCount = 0;
        HSSFWorkbook wb;
        try {
            // FileNotFoundException is an IOException, so a missing file also ends in the
            // ReadException below.
            POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(fileName));
            wb = new HSSFWorkbook(fs);
        } catch (IOException e) {
            throw new ReadException(e, strings[3]);
        }
        HSSFSheet sheet = wb.getSheetAt(0);
        ExcelRow exrow = null;
        // Category ids start at 1 and go up by one for each new category name found during this
        // load.
        int nextCategoryId = 1;
        // Counts the header row and each data row that was accepted; blank rows and rows dropped
        // for a bad order cell do not increase it.
        int rowNum = 0;
        // Sorted map from row path to ExcelRow, used after the row loop to link each row to its
        // children; a repeated path replaces the earlier row.
        TreeMap paths = new TreeMap();
        ColumnLink link = null;
        Category category = null;
        Iterator it = sheet.rowIterator();
        while (it.hasNext()) {
            if (stop)
                break;
            HSSFRow row = (HSSFRow) it.next();
            boolean onerror = false;
            if (rowNum == 0) {
                // First row: map each caption to its column type; other captions become extra text columns
                for (int j = 0; j < row.getLastCellNum(); j++) {
                    HSSFCell cell = row.getCell(j);
                    if (null != cell) {
                        String s;
                        try {
                            s = cell.getRichStringCellValue().getString();
                        } catch (Exception e) {
                            // A header cell that isn't text fails the whole load.
                            throw new ReadException(e, strings[3]);
                        }
                        // The checks run in a fixed order, and the first matching caption claims
                        // the column and moves on to the next one; the caption table entries map
                        // to type codes 0 to 12 and to 43 and 44.
                        if (s.equals(strings[1])) {
                            data.columnTypes.put(j, 4);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[25])) {
                            data.columnTypes.put(j, 3);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[2])) {
                            data.columnTypes.put(j, 1);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[11])) {
                            data.columnTypes.put(j, 0);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[18])) {
                            data.columnTypes.put(j, 2);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[13])) {
                            data.columnTypes.put(j, 5);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[8])) {
                            data.columnTypes.put(j, 6);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[24])) {
                            data.columnTypes.put(j, 7);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[4])) {
                            data.columnTypes.put(j, 8);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[17])) {
                            data.columnTypes.put(j, 9);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[19])) {
                            data.columnTypes.put(j, 10);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[16])) {
                            data.columnTypes.put(j, 11);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[10])) {
                            data.columnTypes.put(j, 12);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[21])) {
                            data.columnTypes.put(j, 43);
                            if (!stop)
                                continue;
                        }
                        if (s.equals(strings[9])) {
                            data.columnTypes.put(j, 44);
                            if (!stop)
                                continue;
                        }
                        // An unmatched caption becomes an extra text column of type 13 plus its
                        // slot, so the third unmatched caption gets type 15 and slot 2; once
                        // data.headers is full, further unmatched columns get no type and are
                        // skipped.
                        if (headerCount < data.headers.length) {
                            data.columnTypes.put(j, 13 + headerCount);
                            data.headers[headerCount++] = s;
                        }
                    }
                    if (stop)
                        break;
                }
                // The header row adds one to rowNum and is not read as data, so the first data row
                // gets rowNum 1.
                if (!stop) {
                    rowNum++;
                    continue;
                }
            }

            // Holds the 30 extra text values, one for each of the types 13 to 42, starting from
            // data.defaultNames, which must have at least 30 entries or arraycopy throws.
            String textvalues[] = new String[30];
            System.arraycopy(data.defaultNames, 0, textvalues, 0, textvalues.length);
            // Without a path column the row's path is its rowNum as text, so the second accepted
            // data row gets path "2".
            String path = Integer.toString(rowNum);
            String resources = null;
            Date start = null;
            Date end = null;
            double sum = 0.0D;
            String parent = null;
            String comment = null;
            int completed = 0;
            int count = 1;
            String note = null;
            boolean optional = false;
            boolean flag = false;
            boolean flagb = false;
            CodeList codes = null;
            // Without an order column a row keeps its rowNum as its order.
            int order = rowNum;
            // A blank row is skipped before rowNum changes, so later rows keep counting from the
            // last accepted row.
            if (isBlankRow(row)) {
                continue;
            }
            for (short k = 0; k < row.getLastCellNum(); k++) {
                HSSFCell cell = row.getCell(k);
                int nType = columnType(k);
                if (stop)
                    break;
                // Columns with no type and missing cells are ignored, so their fields keep the
                // defaults set above.
                if (-1 != nType && null != cell)
                    switch (nType) {
                        case 1:
                            try {
                                // A non-date cell in the end column fails the load; the message
                                // reports rowNum plus one.
                                end = cell.getDateCellValue();
                            } catch (Exception e) {
                                throw new ReadException(e, strings[6] + Integer.toString(rowNum + 1) + strings[5]);
                            }
                            break;

                        case 0:
                            try {
                                // A non-numeric sum leaves 0, and the continue moves to the next
                                // cell.
                                sum = cell.getNumericCellValue();
                            } catch (Exception e) {
                                sum = 0.0D;
                                if (!stop)
                                    continue;
                            }
                            break;

                        case 2:
                            try {
                                // A non-text parent cell gives an empty name, so no category link
                                // is made for the row.
                                parent = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                parent = "";
                                if (!stop)
                                    continue;
                            }
                            break;

                        case 3:
                            try {
                                start = cell.getDateCellValue();
                            } catch (Exception e) {
                                throw new ReadException(e, strings[14] + Integer.toString(rowNum + 1) + strings[5]);
                            }
                            break;

                        case 4:
                            try {
                                resources = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                resources = "";
                                if (!stop)
                                    continue;
                            }
                            break;

                        case 5:
                            try {
                                // A comment that isn't text is left null instead of failing the
                                // load.
                                comment = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                comment = null;
                            }
                            break;

                        case 12:
                            try {
                                // A numeric note keeps Double.toString form, so 12 becomes "12.0";
                                // a cell that is neither text nor a number fails the load.
                                note = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                try {
                                    note = Double.toString(cell.getNumericCellValue());
                                } catch (Exception e1) {
                                    throw new ReadException(e, strings[15] + Integer.toString(rowNum + 1) + strings[5]);
                                }
                            }
                            break;

                        case 43:
                            // Types 43 and 44 and the optional column below all use the same
                            // three-way yes/no reading.
                            flag = isTrueCell(cell);
                            break;

                        case 44:
                            flagb = isTrueCell(cell);
                            break;

                        case 8:
                            try {
                                // Numeric paths come through Double.toString, so 1.2 gives "1.2";
                                // when that text ends with strings[22] it is cut at its last dot.
                                path = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                try {
                                    path = Double.toString(cell.getNumericCellValue());
                                    if (path.endsWith(strings[22]))
                                        path = path.substring(0, path.lastIndexOf('.'));
                                } catch (Exception exc) {
                                    throw new ReadException(e, strings[23] + Integer.toString(rowNum + 1) + strings[5]);
                                }
                            }
                            break;

                        case 9:
                            // Code text begins empty, so a cell that is neither text nor a number
                            // yields no CodeList.
                            String text = "";
                            try {
                                text = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                try {
                                    text = Double.toString(cell.getNumericCellValue());
                                    // Numeric code text ending with strings[22] loses its last two
                                    // characters.
                                    if (text.endsWith(strings[22]))
                                        text = text.substring(0, text.length() - 2);
                                } catch (Exception e1) {
                                }
                            }
                            // Parses comma-separated integers such as "3, 5,7": the loop parses
                            // each piece before a comma ("3", then "5") and the text after the
                            // last comma ("7") is parsed below it. A single value like "4" has no
                            // comma, so the loop breaks at once and only the tail is parsed. An
                            // empty piece, as in "3,,4" or a trailing comma, fails
                            // Integer.parseInt and ends the load with a ReadException.
                            if (null != text && text.trim().length() > 0 && !text.equals("")) {
                                // Comma-separated list of numeric codes
                                codes = new CodeList();
                                int cidx = 0;
                                int c = text.indexOf(',');
                                do {
                                    String snum;
                                    int nval;
                                    if (c < 0)
                                        break;
                                    snum = text.substring(cidx, c).trim();
                                    try {
                                        nval = Integer.parseInt(snum);
                                    } catch (NumberFormatException e) {
                                        throw new ReadException(e, strings[7] + Integer.toString(rowNum + 1) + strings[5]);
                                    }
                                    if (stop)
                                        break;
                                    codes.add(new Code(nval));
                                    cidx = c + 1;
                                    c = text.indexOf(',', cidx);
                                } while (!stop);
                                String snum = text.substring(cidx).trim();
                                int nval;
                                try {
                                    nval = Integer.parseInt(snum);
                                } catch (NumberFormatException e) {
                                    throw new ReadException(e, strings[7] + Integer.toString(rowNum + 1) + strings[5]);
                                }
                                codes.add(new Code(nval));
                            } else {
                                codes = null;
                            }
                            break;

                        case 10:
                            optional = isTrueCell(cell);
                            break;

                        case 11:
                            try {
                                // A non-numeric order cell sets onerror, which stops reading this
                                // row's cells and drops the whole row.
                                order = (int) cell.getNumericCellValue();
                            } catch (Exception e) {
                                onerror = true;
                            }
                            break;

                        case 6:
                            try {
                                // A fraction is stored as a whole percent, so 0.5 gives 50 and
                                // 0.755 rounds to 76.
                                completed = (int) Math.round(cell.getNumericCellValue() * 100.0D);
                            } catch (Exception e) {
                                throw new ReadException(e, strings[20] + Integer.toString(rowNum + 1) + strings[5]);
                            }
                            break;

                        case 7:
                            try {
                                // The cast cuts off any fraction, so 2.9 gives a count of 2.
                                count = (int) cell.getNumericCellValue();
                            } catch (Exception e) {
                                throw new ReadException(e, strings[12] + Integer.toString(rowNum + 1) + strings[5]);
                            }
                            break;

                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                            // Extra text column of type t fills slot t minus 13, so type 13 fills
                            // slot 0 and type 42 fills slot 29.
                            textvalues[nType - 13] = cellText(cell);
                            break;

                    }
                if (onerror)
                    break;
            }

            // A dropped row is not counted, so the next row reuses this rowNum for its default
            // path and order.
            if (onerror) {
                continue;
            }
            exrow = new ExcelRow(rowNum, path, resources, start, end, sum, comment, completed);
            // Every accepted row with a non-empty path, including the default rowNum path, is
            // entered in paths for the linking pass.
            if (null != path && path.length() > 0)
                paths.put(path, exrow);
            exrow.setCount(count);
            if (codes != null)
                exrow.setCodes(codes);
            exrow.setOptional(optional);
            exrow.setFlag(flag);
            // A zero sum forces the flag to true whatever the flag column said; since sum starts
            // at 0, rows without a sum column are always flagged.
            exrow.setFlag(sum == 0.0D ? Boolean.TRUE : exrow.getFlag());
            exrow.setFlagB(flagb);
            exrow.setOrder(order);
            if (null != note)
                exrow.setNote(note);
            // Only the first headerCount slots are copied, one for each extra column found in the
            // header row.
            for (int k = 0; k < headerCount; k++) {
                exrow.setCell(k, textvalues[k]);
                if (stop)
                    break;
            }

            data.rows.add(exrow);
            // A parent cell names one or more categories separated by commas; each name reuses the
            // Category already stored under that name or creates a new one with the next id, and
            // each gets a ColumnLink to this row.
            if (null != parent && parent.length() > 0) {
                int idx = parent.indexOf(',');
                // No comma, or a comma as the first character, treats the whole trimmed text as
                // one name, so ",A" becomes a single category ",A".
                if (idx <= 0) {
                    parent = parent.trim();
                    if (parent.length() > 0) {

                        if (!data.categoriesByName.containsKey(parent)) {
                            category = new Category(nextCategoryId++, parent.trim());
                            data.categoriesByName.put(parent, category);
                            data.categories.add(category);
                            if (stop)
                                category = data.categoriesByName.get(parent);
                        } else {
                            category = data.categoriesByName.get(parent);
                        }
                        link = new ColumnLink(exrow, category);
                        data.links.add(link);
                    }
                } else {
                    // For "A, B" the loop handles "A" before the comma and the tail below handles
                    // "B"; on a first load these get ids 1 and 2, and a later row naming "B" links
                    // to id 2 again.
                    int cidx = 0;
                    do {
                        if (idx < 0)
                            break;
                        String group = parent.substring(cidx, idx).trim();
                        if (!data.categoriesByName.containsKey(group)) {
                            category = new Category(nextCategoryId++, group);
                            data.categoriesByName.put(group, category);
                            data.categories.add(category);
                            if (stop)
                                category = data.categoriesByName.get(group);
                        } else {
                            category = data.categoriesByName.get(group);
                        }
                        link = new ColumnLink(exrow, category);
                        data.links.add(link);
                        cidx = idx + 1;
                        idx = parent.indexOf(',', cidx);
                    } while (!stop);
                    String groupa = parent.substring(cidx).trim();
                    if (!data.categoriesByName.containsKey(groupa)) {
                        category = new Category(nextCategoryId++, groupa);
                        data.categoriesByName.put(groupa, category);
                        data.categories.add(category);
                        if (stop)
                            category = data.categoriesByName.get(groupa);
                    } else {
                        category = data.categoriesByName.get(groupa);
                    }
                    link = new ColumnLink(exrow, category);
                    data.links.add(link);
                }
            }
            rowNum++;
        }

        String key;
        // For every row, scans all paths in ascending string order and calls setLinked for each
        // key one level below that row's path, so row "2" is linked with the rows at "2.1" and
        // "2.3". This takes rows times paths steps.
        for (Iterator itm = data.rows.iterator(); itm.hasNext(); ) {
            if (stop)
                break;
            ExcelRow row2 = (ExcelRow) itm.next();
            for (Iterator itk = paths.keySet().iterator(); itk.hasNext(); ) {
                if (stop)
                    break;
                key = (String) itk.next();
                if (isSameParent(row2.path, key))
                    row2.setLinked((ExcelRow) paths.get(key));
                if (stop)
                    break;
            }

            if (stop)
                break;
        }

        // When ExcelRow.resetOnFinish is set, the shared stop flag is set to the opposite of the
        // value read at entry.
        if (ExcelRow.resetOnFinish)
            CodeList.stopFlag = !stop;
        return data;
    }

    public WorkbookReader() {
    }

    // Decodes the XOR-encoded string table
    static {
        // Table of 26 encoded entries, one for each index read through strings above.
        String encoded[] = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String awork[] = new String[26];
        for (int index = 0; index < awork.length; index++) {
            char chars[] = encoded[index].toCharArray();
            for (int elempos = 0; elempos < chars.length; elempos++) {
                int mod;
                // The key for each character cycles with its position modulo 5 through 47, 13,
                // 122, 102 and 123, so positions 0 and 5 use 47 and position 4 uses 123.
                switch (elempos % 5) {
                    case 0:
                        mod = 47;
                        break;

                    case 1:
                        mod = 13;
                        break;

                    case 2:
                        mod = 122;
                        break;

                    case 3:
                        mod = 102;
                        break;

                    default:
                        mod = 123;
                        break;
                }
                chars[elempos] = (char) (chars[elempos] ^ mod);
            }
            // Interning makes equal table entries share one String object; the comparisons above
            // still use equals.
            awork[index] = (new String(chars)).intern();
        }
        strings = awork;
    }
}
