package com.brabeza;

import java.util.ArrayList;

/** A row's codes. */
public class CodeList extends ArrayList<Code> {
	/** Read by ExcelReader; nothing sets it. */
	public static boolean flag = false;
	/** Read by WorkbookReader; nothing sets it. */
	public static boolean stopFlag = false;
}
