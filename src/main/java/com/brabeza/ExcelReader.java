package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@SuppressWarnings("deprecation")
public class ExcelReader {
	private SheetData result;
	int headerCount = 0;

	private static final String[] strings;

	static{
		String[] q = new String[26];
		int ___i;
		char[] cs;
		String s = "";
		int _l1 = -1;
		while (true) {
			cs = s.toCharArray();
			// each character is XORed with a five-character repeating key
			for (___i = 0; ___i < cs.length; ___i++) {
				cs[___i] = (char) (cs[___i] ^ ((___i % 5) == 0 ? 'T' : (___i % 5) == 1 ? '#' : (___i % 5) == 2 ? '\u0006' : (___i % 5) == 3 ? 'R' : 'P'));
			}
			switch (_l1) {
				case 0: {
					q[1] = new String(cs).intern();
					s = "";
					_l1 = 1;
					continue;
				}
				case 1: {
					q[2] = new String(cs).intern();
					s = "";
					_l1 = 2;
					continue;
				}
				case 2: {
					q[3] = new String(cs).intern();
					s = "";
					_l1 = 3;
					continue;
				}
				case 3: {
					q[4] = new String(cs).intern();
					s = "";
					_l1 = 4;
					continue;
				}
				case 4: {
					q[5] = new String(cs).intern();
					s = "";
					_l1 = 5;
					continue;
				}
				case 5: {
					q[6] = new String(cs).intern();
					s = "";
					_l1 = 6;
					continue;
				}
				case 6: {
					q[7] = new String(cs).intern();
					s = "";
					_l1 = 7;
					continue;
				}
				case 7: {
					q[8] = new String(cs).intern();
					s = "";
					_l1 = 8;
					continue;
				}
				case 8: {
					q[9] = new String(cs).intern();
					s = "";
					_l1 = 9;
					continue;
				}
				case 9: {
					q[10] = new String(cs).intern();
					s = "";
					_l1 = 10;
					continue;
				}
				case 10: {
					q[11] = new String(cs).intern();
					s = "";
					_l1 = 11;
					continue;
				}
				case 11: {
					q[12] = new String(cs).intern();
					s = "";
					_l1 = 12;
					continue;
				}
				case 12: {
					q[13] = new String(cs).intern();
					s = "";
					_l1 = 13;
					continue;
				}
				case 13: {
					q[14] = new String(cs).intern();
					s = "";
					_l1 = 14;
					continue;
				}
				case 14: {
					q[15] = new String(cs).intern();
					s = "";
					_l1 = 15;
					continue;
				}
				case 15: {
					q[16] = new String(cs).intern();
					s = "";
					_l1 = 16;
					continue;
				}
				case 16: {
					q[17] = new String(cs).intern();
					s = "";
					_l1 = 17;
					continue;
				}
				case 17: {
					q[18] = new String(cs).intern();
					s = "";
					_l1 = 18;
					continue;
				}
				case 18: {
					q[19] = new String(cs).intern();
					s = "";
					_l1 = 19;
					continue;
				}
				case 19: {
					q[20] = new String(cs).intern();
					s = "";
					_l1 = 20;
					continue;
				}
				case 20: {
					q[21] = new String(cs).intern();
					s = "";
					_l1 = 21;
					continue;
				}
				case 21: {
					q[22] = new String(cs).intern();
					s = "";
					_l1 = 22;
					continue;
				}
				case 22: {
					q[23] = new String(cs).intern();
					s = "";
					_l1 = 23;
					continue;
				}
				case 23: {
					q[24] = new String(cs).intern();
					s = "";
					_l1 = 24;
					continue;
				}
				case 24: {
					q[25] = new String(cs).intern();
					break;
				}
				default: {
					q[0] = new String(cs).intern();
					s = "";
					_l1 = 0;
					continue;
				}
			}
			break;
		}
		strings = q;
	}

	public ExcelReader(){

	}

	private boolean isTrueCell(XSSFCell cell) {
		double value;
		String s;

		try{
			s = cell.getRichStringCellValue().getString();
			return s.toLowerCase().equals(strings[0]);
		}catch(Exception e){
			try{
				value = cell.getNumericCellValue();
				return value > 0;
			}catch(Exception ee){}
		}
		return cell.getCellType() == CellType.BOOLEAN && cell.getBooleanCellValue();
	}

	private int getColumnType(int col){
		Integer i = null;

		i = result.columnTypes.get(col);
		
		return null == i ? -1 : i;
	}
	
	private boolean isRowEmpty(XSSFRow row){
		short lastCellNumber = row.getLastCellNum();
		StringBuffer sb = new StringBuffer();
		XSSFCell cell;
		
		for(short i = 0; i < lastCellNumber; i++){
			cell = row.getCell(i);
			switch(getColumnType(i)){
			case 4:
				try{
					sb.append(cell.getRichStringCellValue().getString());
				}catch(Exception ex){}
				break;
			case 3:
				try{
					sb.append(cell.getRichStringCellValue().getString());
				}catch(Exception ex){}
				break;
			case 1:
				try{
					sb.append(cell.getRichStringCellValue().getString());
				}catch(Exception ex){}
				break;
			case 0:
				try{
					sb.append(cell.getRichStringCellValue().getString());
				}catch(Exception ex){}
				break;
			case 6:
				try{
					sb.append(cell.getRichStringCellValue().getString());
				}catch(Exception ex){}
				break;
			}
			if(CodeList.flag) break;
		}
		
		return sb.toString().trim().length() <= 0;
	}

	private String getCellText(XSSFCell cell){
		String s = "";

		try{
			s = cell.getRichStringCellValue().getString();
		}catch(Exception e){
			try{
				s = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
			}catch(Exception ex){
				if(cell.getCellType() == CellType.BOOLEAN) s = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
			}
		}
		
		return s;
	}
	
	private boolean isSameBaseName(String s1, String s2){
		try{
			return s1.equals(s2.substring(0, s2.lastIndexOf('.')));
		}catch(Exception e){
			return false;
		}
	}
	
	public SheetData loadWorkbook(String path) throws ReadException {
		XSSFWorkbook wb;
		String header;
		Category category;
		ColumnLink cl;
		String text;
		Iterator rowIterator;
		XSSFRow row;
		String comment;
		XSSFCell cell;
		XSSFSheet sheet;
		ExcelRow er;
		int typ;
		String code;
		Date start;
		Date end;
		String items;
		double amount;
		TreeMap<String, ExcelRow> map;
		boolean special;
		boolean enabled;
		boolean marked;
		int nextCategoryId;
		int order;
		String note;
		int rank;
		boolean skipRow;
		int completed;
		CodeList codes;
		
		this.result = new SheetData();
		headerCount = 0;
		
		try {
			FileInputStream inp = new FileInputStream(path);
			wb = new XSSFWorkbook(inp);
		} catch (IOException e) {
			throw new ReadException(e, strings[13]);
		}

		nextCategoryId = 1;
		map = new TreeMap<String, ExcelRow>();
		
		sheet = wb.getSheetAt(0);
	    rowIterator = sheet.rowIterator();

	    // the row index only advances for rows that were actually processed
	    int i = 0;
	    row_loop:
	    while (rowIterator.hasNext()) {
	    	row = (XSSFRow) rowIterator.next();
            if(i == 0){
            	for(int cellIndex = 0; cellIndex < row.getLastCellNum(); cellIndex++){
            		cell = row.getCell(cellIndex);
            			
            		if(null != cell){
            			try{
            				header = cell.getRichStringCellValue().getString();
            			}catch(Exception ex){
            				throw new ReadException(ex, strings[13]);
            			}
            			if (header.equals(strings[2])){
	                		result.columnTypes.put(cellIndex, 4);
	                		if(!CodeList.flag) continue;
            			}
            			if (header.equals(strings[12])){
                    		result.columnTypes.put(cellIndex, 3);
                    		if(!CodeList.flag) continue;
                		}
	                	if (header.equals(strings[10])){
	                		result.columnTypes.put(cellIndex, 1);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[20])){
	                		result.columnTypes.put(cellIndex, 0);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[18])){
	                		result.columnTypes.put(cellIndex, 2);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[23])){
	                		result.columnTypes.put(cellIndex, 5);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[4])){
	                		result.columnTypes.put(cellIndex, 6);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[11])){
	                		result.columnTypes.put(cellIndex, 7);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[6])){
	                		result.columnTypes.put(cellIndex, 8);
	                		if(!CodeList.flag) continue;
	                	}	                	
	                	if (header.equals(strings[16])){
	                		result.columnTypes.put(cellIndex, 9);
	                		if(!CodeList.flag) continue;
	                	}	                	
	                	if (header.equals(strings[25])){
	                		result.columnTypes.put(cellIndex, 10);
	                		if(!CodeList.flag) continue;
	                	}
	               	if (header.equals(strings[19])){
	                		result.columnTypes.put(cellIndex, 11);
	                		if(!CodeList.flag) continue;
	                	}	                	
	               	if (header.equals(strings[21])){
	                		result.columnTypes.put(cellIndex, 12);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[8])){
	                		result.columnTypes.put(cellIndex, 43);
	                		if(!CodeList.flag) continue;
	                	}
	                	if (header.equals(strings[9])){
	                		result.columnTypes.put(cellIndex, 44);
	                		if(!CodeList.flag) continue;
	                	}	   
	                	// any other header becomes a free attribute column
	                	if(headerCount < result.headers.length){
	                		result.columnTypes.put(cellIndex, 13 + headerCount);
	                		result.headers[headerCount] = header;
	                		headerCount++;
	                	}
            		}
            		if(CodeList.flag) break;
            	}
            } else {
            	comment = null;       
            	typ = 0;
            	start = null;
            	end = null;
            	items = null;
            	amount = 0.0d;
            	er = null;
            	text = null;
            	codes = null;
            	special = false;
            	enabled = false;
            	marked = false;
            	skipRow = false;
            	order = i;
            	rank = 1;
            	note = null;
            	String[] attributes = new String[30];
            	completed = 0;               

            	System.arraycopy(SheetData.defaults, 0, attributes, 0, attributes.length);

            	code = Integer.toString(i);
            	if(isRowEmpty(row)) continue row_loop; 
            	for(short k = 0; k < row.getLastCellNum(); k++){
            		cell = row.getCell(k);
            		typ = getColumnType(k);

            		if(-1 != typ && null != cell){
            			skipRow = false;
            			switch(typ){
            			case 0:
            				try{
            					amount = cell.getNumericCellValue();
            				}catch(Exception ex){
            					amount = 0.0d;
            				}
            				break;
            			case 1:
            				try{
            					end = cell.getDateCellValue();
            				}catch(Exception ex){
            					throw new ReadException(ex, strings[14] + Integer.toString(i + 1) + strings[1]);
            				}
            				break;
            			case 2:
            				try{
            					items = cell.getRichStringCellValue().getString();
            				}catch(Exception ex){
            					items = "";
            				}
            				break;
            			case 3:
            				try{
            					start = cell.getDateCellValue();            					
            				}catch(Exception ex){
            					throw new ReadException(ex, strings[7] + Integer.toString(i + 1) + strings[1]);
            				}
            				break;
            			case 4:
            				try{
            					text = cell.getRichStringCellValue().getString();
            				}catch(Exception ex){
            					text = "";
            				}
            				break;
            			case 5:
            				try{
            					comment = cell.getRichStringCellValue().getString();
            				}catch(Exception ex){
            					comment = null;
            				}
            				break;
            			case 6:
            				try{
            					completed = (int)Math.round(cell.getNumericCellValue()*100);
            				}catch(Exception ex){
            					throw new ReadException(ex, strings[5] + Integer.toString(i + 1) + strings[1]);
            				}
            				break;
            			case 7:
            				try{
            					rank = (int)cell.getNumericCellValue();
            				}catch(Exception ex){
            					throw new ReadException(ex, strings[24] + Integer.toString(i + 1) + strings[1]);
            				}
            				break;
            			case 8:
            				try{
            					code = cell.getRichStringCellValue().getString();
            				}catch(Exception ex){
            					try{
            						code = Double.toString(cell.getNumericCellValue());
            						if(code.endsWith(strings[15])) code = code.substring(0, code.lastIndexOf('.'));
            					}catch(Exception exx){
            						throw new ReadException(ex, strings[22] + Integer.toString(i + 1) + strings[1]);
            					}
            				}
            				break;
            			case 9:
            				String codeText = "";
            				try{
            					codeText = cell.getRichStringCellValue().getString();
            				}catch(Exception ex){
            					try{
            						codeText = Double.toString(cell.getNumericCellValue());
            						if(codeText.endsWith(strings[15])) codeText = codeText.substring(0, codeText.length() - 2);
            					}catch(Exception xx){}
            				}

            				// comma separated list of numeric codes
            				if(null != codeText && codeText.trim().length() > 0 && !codeText.equals("")){
            					codes = new CodeList();
            					int nextIndex, lastIndex = 0;
            					int parsed;
            					while((nextIndex = codeText.indexOf(',', lastIndex)) >= 0){
            						try{
            							parsed = Integer.parseInt(codeText.substring(lastIndex, nextIndex).trim());
            						}catch(NumberFormatException numberFormatException){
            							throw new ReadException(numberFormatException, strings[3] + Integer.toString(i + 1) + strings[1]);
            						}
            						codes.add(new Code(parsed));
            						lastIndex = nextIndex + 1;
            					}
            					try{
            						parsed = Integer.parseInt(codeText.substring(lastIndex).trim());
            					}catch(NumberFormatException numberFormatException){
            						throw new ReadException(numberFormatException, strings[3] + Integer.toString(i + 1) + strings[1]);
            					}
            					codes.add(new Code(parsed));
            				} else codes = null;
            				break;
            			case 10:
            				special = isTrueCell(cell);
            				break;
            			case 11:
            				try{
            					order = (int)cell.getNumericCellValue();
            				}catch(Exception ex){
            					skipRow = true;
            				}
            				break;
            			case 12:
            				try{
            					note = cell.getRichStringCellValue().getString();
            				}catch(Exception ex){
            					try{
            						note = Double.toString(cell.getNumericCellValue());
            					}catch(Exception exx){
            						throw new ReadException(ex, strings[17] + Integer.toString(i + 1) + strings[1]);
            					}
            				}
            				break;
            			case 43:
            				enabled = isTrueCell(cell);
            				break;
            			case 44:
            				marked = isTrueCell(cell);
            				break;
            			default:
            				if(typ >= 13 && typ <= 42){
            					attributes[typ - 13] = getCellText(cell);
            				}
            			}
            			if(skipRow) break;
            		}
            	}
            	
            	// a row whose order cell is not numeric is skipped
            	if(skipRow) continue row_loop; 
            	
            	// Create ExcelRow
            	er = new ExcelRow(i, code, text, start, end, amount, comment, completed);
            	if(null != code && code.length() > 0) map.put(code, er);
            	er.setRank(rank);
            	if(null != codes) er.setCodes(codes);
            	er.setSpecial(special);
            	er.setEnabled(enabled);
            	er.setEnabled(amount == 0.0d ? Boolean.TRUE : er.isAvailable());
            	er.setMarked(marked);            	
            	er.setOrder(order);
            	if(null != note) er.setNote(note);
            	for(int t = 0; t < headerCount; t++){
            		er.setAttribute(t, attributes[t]);
            	}
            	this.result.rows.add(er); 
             	
            	// Create ColumnLinks
            	if(null != items && items.length() > 0){            		
            		int comma = items.indexOf(',');
            		int last = 0;
            		String token;

            		if(comma <= 0){
            			items = items.trim();
            			if(items.length() > 0){
	           				if(!result.categoryMap.containsKey(items)){
	           					category = new Category(nextCategoryId++, items.trim());
	           					result.categoryMap.put(items, category);
	           					result.categories.add(category);
	           					if(CodeList.flag) category = result.categoryMap.get(items);
	       					}else category = result.categoryMap.get(items);
	           				cl = new ColumnLink(er, category);
	       					result.columnLinks.add(cl);
	       				}
            		} else {
	            		while(comma >= 0){
	            			token = items.substring(last, comma).trim();
           					if(!result.categoryMap.containsKey(token)){
           						category = new Category(nextCategoryId++, token);
           						result.categoryMap.put(token, category);
           						result.categories.add(category);
           						if(CodeList.flag) category = result.categoryMap.get(token);
       						}else category = result.categoryMap.get(token);
           					cl = new ColumnLink(er, category);
       						result.columnLinks.add(cl);
	            			last = comma + 1;
            				comma = items.indexOf(',', last);
	            		}
	            		
	            		token = items.substring(last).trim();
       					if(!result.categoryMap.containsKey(token)){
       						category = new Category(nextCategoryId++, token);
       						result.categoryMap.put(token, category);
       						result.categories.add(category);
       						if(CodeList.flag) category = result.categoryMap.get(token);
   						}else category = result.categoryMap.get(token);
       					cl = new ColumnLink(er, category);
   						result.columnLinks.add(cl);
	            	}
            	} // if items is not empty
            } 
            i++;
	    }
	    
	    rowIterator = result.rows.iterator();
	    while(rowIterator.hasNext()){
	    	er = (ExcelRow) rowIterator.next();
	    	for(String key : map.keySet()){
	    		if(isSameBaseName(er.fileName, key)){
	    			er.setParent(map.get(key));
	    		}
	    	}
	    	if(CodeList.flag) break;
	    }
	    
		return result;
	}
}
