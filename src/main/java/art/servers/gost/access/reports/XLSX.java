/*
 * Builds spreadsheet reports with Apache POI and returns them as bytes in XLSX/XLSM, PDF or
 * semicolon-separated text. A caller loads a template into the workbook field through the File
 * constructor. It then clones styled template rows into new positions with the createRow
 * overloads, fills cells and finally calls save or saveAndClose. Streaming SXSSF workbooks use
 * parallel overloads that take style, height and merge shape from a reference sheet and write rows
 * into the streaming sheet. PDF output goes through a LibreOffice instance reached over UNO, while
 * CSV output is produced by walking the saved workbook sheet by sheet; the language field only
 * picks the language of error messages.
 */
package art.servers.gost.access.reports;

import art.servers.ServerException;
import art.servers.Shared;
import art.servers.gost.access.configuration.Configuration;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lib.uno.adapter.ByteArrayToXInputStreamAdapter;
import com.sun.star.lib.uno.adapter.OutputStreamToXOutputStreamAdapter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ooo.connector.BootstrapSocketConnector;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds the in-memory workbook that save(String) and close() share; methods that take a sheet or
 * workbook argument work on that argument instead of the field.
 */
public class XLSX {

	/**
	 * Workbook being generated
	 */
	protected XSSFWorkbook workbook;

	/**
	 * Looking for labels in specific language
	 */
	protected String language=null;

	/**
	 * Leaves workbook null, so save(String) dereferences null until the field is assigned; close()
	 * swallows that case.
	 */
	public XLSX(){
	}

	public XLSX(File source) throws Exception {
		// The whole file is read into memory, so later edits touch only the in-memory copy and
		// never the source file.
		try(FileInputStream input = new FileInputStream(source)) { workbook = new XSSFWorkbook(input); }
	}

	/**
	 * Save the excel in specific format: xlsx, xlsm, pdf, csv
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public byte[] save(String format) throws Exception {
		// Every branch first serialises the current workbook into an in-memory XLSX byte array,
		// and PDF and CSV then convert from that snapshot. Matching ignores case, xlsx and xlsm
		// take the same path and return identical bytes, and any other name throws.
		if(format.equalsIgnoreCase("xlsx") || format.equalsIgnoreCase("xlsm")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			workbook.write(bos);
			byte[] xlsx = bos.toByteArray();
			bos.close();
			return xlsx;
		} else if(format.equalsIgnoreCase("pdf")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			workbook.write(bos);
			byte[] xlsx = bos.toByteArray();
			bos.close();
			return toPDF(xlsx);
		} else if(format.equalsIgnoreCase("csv")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			workbook.write(bos);
			byte[] xlsx = bos.toByteArray();
			bos.close();
			return toCSV(xlsx);
		} else
			throw new Exception("Unknow format");
	}

	/**
	 * Save the excel in specific format: xlsx, xlsm, pdf, csv and close the excel
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public byte[] saveAndClose(String format) throws Exception {
		// The result is captured before closing, so a failing save propagates its exception and
		// leaves the workbook open, while a successful one always closes it.
		byte[] result = save(format);
		close();
		return result;
	}

	public void close() {
		try {
			// Any failure while closing, including a null workbook, is swallowed, so callers get
			// no signal here.
			workbook.close();
		} catch(Exception ex){
		}
	}

	/**
	 * Save the excel in specific format: xlsx, xlsm, pdf, csv
	 * @param sxworkbook
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public byte[] save(SXSSFWorkbook sxworkbook, String format) throws Exception {
		// Same dispatch as save(String), but the bytes come from the streaming workbook passed in
		// rather than from the workbook field.
		if(format.equalsIgnoreCase("xlsx") || format.equalsIgnoreCase("xlsm")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			sxworkbook.write(bos);
			byte[] xlsx = bos.toByteArray();
			bos.close();
			return xlsx;
		} else if(format.equalsIgnoreCase("pdf")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			sxworkbook.write(bos);
			byte[] xlsx = bos.toByteArray();
			bos.close();
			return toPDF(xlsx);
		} else if(format.equalsIgnoreCase("csv")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			sxworkbook.write(bos);
			byte[] xlsx = bos.toByteArray();
			bos.close();
			return toCSV(xlsx);
		} else
			throw new Exception("Unknow format");
	}

	/**
	 * Save the excel in specific format: xlsx, xlsm, pdf, csv and close the excel
	 * @param sxworkbook
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public byte[] saveAndClose(SXSSFWorkbook sxworkbook, String format) throws Exception {
		byte[] result = save(sxworkbook,format);
		// Closes the template workbook field as well as the streaming one, so neither can be saved
		// again after this call.
		close(sxworkbook);
		return result;
	}

	public void close(SXSSFWorkbook sxworkbook) {
		// The field is closed first; the streaming workbook is still closed afterwards because
		// close() never throws.
		close();
		try {
			sxworkbook.close();
			sxworkbook.dispose();
		} catch(Exception ex){
		}
	}

	/**
	 * Get some cell of provided sheet
	 * @param xssfsheet
	 * @param reference
	 * @return
	 */
	public XSSFCell getXSSFCell(XSSFSheet xssfsheet,String reference) {
		// A reference such as B3 becomes zero-based row 2 and column 1. If that row was never
		// created, getRow returns null and the next line throws; a missing cell in an existing row
		// yields null.
		CellReference cellReference = new CellReference(reference);
		XSSFRow row = xssfsheet.getRow(cellReference.getRow());
		XSSFCell cell = row.getCell(cellReference.getCol());
		return cell;
	}

	/**
	 * Excel column names
	 */
	private char[] chars={'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};

	/**
	 * Get column name for specific column index
	 * @param index
	 * @return
	 */
	protected String columnName(int index){
		// Treats the one-based index as bijective base 26: 1 gives A, 26 gives Z, 27 becomes index
		// 26 with quotient 1, so columnName(1)+chars[0] gives AA, and 53 gives quotient 2 and
		// remainder 0, so BA. The decrement is what maps 26 to Z instead of carrying. The index
		// must be at least 1, since 0 makes the remainder negative and the array lookup fails.
		index--;
		int quotient=index/26;
		if(quotient > 0)
			return columnName(quotient)+chars[index%26];
		else
			return ""+chars[index%26];
	}

	/**
	 * Clone row without content
	 * @param hoja
	 * @param numeroFilaReferencia
	 * @param numeroFila
	 * @throws Exception
	 */
	public void createRow(XSSFSheet hoja, int numeroFilaReferencia, int numeroFila) throws Exception {
		// Returning early keeps the reference row from being recreated, since createRow on an
		// existing index would replace it with an empty row.
		if(numeroFilaReferencia == numeroFila)
			//duplicated is the same
			return;
		XSSFRow xssfrowReferencia = hoja.getRow(numeroFilaReferencia);
		XSSFRow xssfrow = hoja.createRow(numeroFila);
		// Only the height is carried over; this overload copies no cells, styles or merged
		// regions.
		xssfrow.setHeight(xssfrowReferencia.getHeight());
	}

	/**
	 * Clone row without content
	 * @param sheet
	 * @param numeroFilaReferencia
	 * @param numeroFila
	 * @param numeroColumnas
	 * @throws Exception
	 */
	public void createRow(XSSFSheet sheet, int numeroFilaReferencia, int numeroFila, int numeroColumnas) throws Exception {
		// Delegates with copycontent false, so only height, cell styles and merges are cloned.
		createRow(sheet, numeroFilaReferencia, numeroFila, numeroColumnas, false);
	}

	/**
	 * Clone row without content, only copy content if you indicate it
	 * @param sheet
	 * @param numeroFilaReferencia
	 * @param numeroFila
	 * @param numeroColumnas
	 * @param copycontent
	 * @throws Exception
	 */
	public void createRow(XSSFSheet sheet, int numeroFilaReferencia, int numeroFila, int numeroColumnas, boolean copycontent) throws Exception{
		if(numeroFilaReferencia == numeroFila)
			//duplicated is the same
			return;
		// The reference row must exist, since a null sourceRow makes the height copy throw.
		// Columns 0 to numeroColumnas-1 are always created in the destination, even where the
		// source has no cell, so every target cell can be filled later without a null check.
		XSSFRow sourceRow = sheet.getRow(numeroFilaReferencia);
		XSSFRow destinationRow = sheet.createRow(numeroFila);
		destinationRow.setHeight(sourceRow.getHeight());
		for(int i=0; i<numeroColumnas;i++) {
			// The style object is reused, not duplicated, so both rows refer to the same entry in
			// the workbook's style table.
			XSSFCell celda = destinationRow.createCell(i);
			if (sourceRow.getCell(i) != null) {
				celda.setCellStyle(sourceRow.getCell(i).getCellStyle());
				if(copycontent)
					copyValue(sourceRow.getCell(i),celda);
			}
		}

		//MERGE CELLS
		for (CellRangeAddress cellRangeAddress : sheet.getMergedRegions())
			if (cellRangeAddress.getFirstRow() == sourceRow.getRowNum()) {
				// Only regions that start on the reference row are cloned, keeping their height
				// and column span. For example, a region over rows 5 to 6 and columns 0 to 3,
				// cloned from row 5 to row 10, becomes rows 10 to 11, columns 0 to 3.
				try {
					// Create a new merged region with the same shape at the new row
					CellRangeAddress newCellRangeAddress = new CellRangeAddress(
						destinationRow.getRowNum(),
						destinationRow.getRowNum()+(cellRangeAddress.getLastRow()-cellRangeAddress.getFirstRow()), 
						cellRangeAddress.getFirstColumn(),
						cellRangeAddress.getLastColumn());
					// addMergedRegion rejects a region that overlaps an existing one, for example
					// when the same destination row is created twice; the catch drops that region
					// and the loop goes on with the rest.
					sheet.addMergedRegion(newCellRangeAddress);
				} catch(Exception ex){
				}
			}
	}

	/**
	 * Copy the content of one cell to another
	 * @param source
	 * @param destination
	 * @throws Exception
	 */
	public void copyValue(XSSFCell source, XSSFCell destination) throws Exception {
		// Null cells on either side are ignored, so getCell results can be passed straight in. An
		// empty source string is skipped rather than written, so the destination keeps whatever it
		// held before.
		if(source == null)
			return;
		if(destination == null)
			return;
		if(source.getCellTypeEnum() == CellType.STRING && source.getStringCellValue().isEmpty())
			return;
		switch(source.getCellTypeEnum()) {
			case STRING: 
				destination.setCellValue(source.getStringCellValue()); 
				break; 
			case NUMERIC: 
				destination.setCellValue(source.getNumericCellValue()); 
				break; 
			case BLANK: 
				destination.setCellType(CellType.BLANK); 
				break; 
			case BOOLEAN: 
				destination.setCellValue(source.getBooleanCellValue()); 
				break; 
			case ERROR: 
				destination.setCellErrorValue(source.getErrorCellValue()); 
				break; 
			case FORMULA: 
				// The formula text is copied verbatim, so relative references still point where
				// they did in the source and are not shifted to the destination's position.
				destination.setCellFormula(source.getCellFormula()); 
				break; 
			default: 
				break;
		}
	}

	/**
	 * Clone row without content
	 * @param sheet
	 * @param sxsheet
	 * @param numeroFilaReferencia
	 * @param numeroFila
	 * @param numeroColumnas
	 * @throws Exception
	 */
	public void createRow(XSSFSheet sheet, SXSSFSheet sxsheet, int numeroFilaReferencia, int numeroFila, int numeroColumnas) throws Exception {
		// Delegates with copycontent false, taking styles from the XSSF sheet and writing into the
		// streaming one.
		createRow(sheet, sxsheet, numeroFilaReferencia, numeroFila, numeroColumnas, false);
	}

	/**
	 * Clone row without content, only copy content if you indicate it
	 * @param sheet
	 * @param sxsheet
	 * @param numeroFilaReferencia
	 * @param numeroFila
	 * @param numeroColumnas
	 * @param copycontent
	 * @throws Exception
	 */
	public void createRow(XSSFSheet sheet, SXSSFSheet sxsheet, int numeroFilaReferencia, int numeroFila, int numeroColumnas, boolean copycontent) throws Exception {
		XSSFRow sourceRow = sheet.getRow(numeroFilaReferencia);
		// A streaming sheet rejects rows at or below those it has already flushed to disk, so
		// numeroFila must keep growing across calls.
		SXSSFRow destinationRow = sxsheet.createRow(numeroFila);
		destinationRow.setHeight(sourceRow.getHeight());
		for(int i=0; i<numeroColumnas;i++) {
			SXSSFCell celda=destinationRow.createCell(i);
			if (sourceRow.getCell(i) != null) {
				celda.setCellStyle(sourceRow.getCell(i).getCellStyle());
				if(copycontent)
					copyValue(sourceRow.getCell(i),celda);
			}
		}

		//MERGE CELLS
		for (CellRangeAddress cellRangeAddress : sheet.getMergedRegions())
			if (cellRangeAddress.getFirstRow() == sourceRow.getRowNum()) {
				// The cloned region has the same shape as in the XSSF overload, anchored at the
				// new streaming row's number, and overlaps are swallowed the same way.
				try {
					// Create a new merged region with the same shape at the new row
					CellRangeAddress newCellRangeAddress = new CellRangeAddress(
						destinationRow.getRowNum(),
						destinationRow.getRowNum()+(cellRangeAddress.getLastRow()-cellRangeAddress.getFirstRow()), 
						cellRangeAddress.getFirstColumn(),
						cellRangeAddress.getLastColumn());
					sxsheet.addMergedRegion(newCellRangeAddress);
				} catch(Exception ex){
				}
			}
	}

	/**
	 * Copy the content of one cell to another
	 * @param source
	 * @param destination
	 * @throws Exception
	 */
	public void copyValue(XSSFCell source, SXSSFCell destination) throws Exception {
		// Same rules as the XSSF-to-XSSF copy, letting template cells feed a streaming row type by
		// type.
		if(source == null)
			return;
		if(destination == null)
			return;
		if(source.getCellTypeEnum() == CellType.STRING && source.getStringCellValue().isEmpty())
			return;
		switch(source.getCellTypeEnum()) {
			case STRING: 
				destination.setCellValue(source.getStringCellValue()); 
				break; 
			case NUMERIC: 
				destination.setCellValue(source.getNumericCellValue()); 
				break; 
			case BLANK: 
				destination.setCellType(CellType.BLANK); 
				break; 
			case BOOLEAN: 
				destination.setCellValue(source.getBooleanCellValue()); 
				break; 
			case ERROR: 
				destination.setCellErrorValue(source.getErrorCellValue()); 
				break; 
			case FORMULA: 
				destination.setCellFormula(source.getCellFormula()); 
				break; 
			default: 
				break;
		}
	}

	/**
	 * Numbers are truncated toward zero by the int cast, so 3.7 yields 3 and -2.5 yields -2, and
	 * values outside the int range clamp to its limits. Formula cells return their formula text,
	 * not the computed value; a null cell or any other failure yields an empty string through the
	 * catch.
	 */
	public String getCellValueAsText(XSSFCell cell){
		try{
			switch(cell.getCellTypeEnum()) {
				case STRING: 
					return cell.getStringCellValue();
				case FORMULA: 
					return ""+cell.getCellFormula();
				case NUMERIC: 
					return ""+(int)cell.getNumericCellValue();
				case BOOLEAN: 
					return ""+cell.getBooleanCellValue();
				default:
					return "";
			}
		} catch(Exception ex){
			return "";
		}
	}

	/**
	 * Obtain the width sum of (vertical) columns from col1 to (and including) col2
	 * @param sheet
	 * @param col1
	 * @param col2
	 */
	public int getColumnWidth(XSSFSheet sheet, int col1, int col2) throws Exception {
		// Sums raw POI widths, measured in 1/256 of a character width, over an inclusive range;
		// col1 greater than col2 gives 0.
		int result=0;
		for(int i=col1;i<=col2;i++)
			result+=sheet.getColumnWidth(i);
		return result;
	}

	/**
	 * Same inclusive sum, using the pixel widths POI converts from each column width.
	 */
	public float getColumnWidthInPixels(XSSFSheet sheet, int col1, int col2) throws Exception {
		float result=0;
		for(int i=col1;i<=col2;i++)
			result+=sheet.getColumnWidthInPixels(i);
		return result;
	}

	// ****************************
	// *** SXSSF
	// ****************************

	/**
	 * Clone row without content
	 * @param sheet
	 * @param numeroFilaReferencia
	 * @param numeroFila
	 * @param numeroColumnas
	 * @throws Exception
	 */
	public void createRow(SXSSFSheet sheet, int numeroFilaReferencia, int numeroFila, int numeroColumnas) throws Exception {
		// Delegates with copycontent false, cloning only height, styles and merges.
		createRow(sheet, numeroFilaReferencia, numeroFila, numeroColumnas, false);
	}

	/**
	 * Clone row without content, only copy content if you indicate it
	 * @param sheet
	 * @param numeroFilaReferencia
	 * @param numeroFila
	 * @param numeroColumnas
	 * @param copycontent
	 * @throws Exception
	 */
	public void createRow(SXSSFSheet sheet, int numeroFilaReferencia, int numeroFila, int numeroColumnas, boolean copycontent) throws Exception{
		// The reference row is read from the same streaming sheet, so it must still be in the
		// in-memory window; a row already flushed comes back null from getRow, and the height copy
		// then throws.
		if(numeroFilaReferencia == numeroFila)
			//duplicated is the same
			return;
		SXSSFRow sourceRow = sheet.getRow(numeroFilaReferencia);
		SXSSFRow destinationRow = sheet.createRow(numeroFila);
		destinationRow.setHeight(sourceRow.getHeight());
		for(int i=0; i<numeroColumnas;i++) {
			SXSSFCell celda = destinationRow.createCell(i);
			if (sourceRow.getCell(i) != null) {
				celda.setCellStyle(sourceRow.getCell(i).getCellStyle());
				if(copycontent)
					copyValue(sourceRow.getCell(i),celda);
			}
		}

		//MERGE CELLS
		for (CellRangeAddress cellRangeAddress : sheet.getMergedRegions())
			if (cellRangeAddress.getFirstRow() == sourceRow.getRowNum()) {
				// Merged regions are cloned with the same shape as in the XSSF overload, and
				// overlaps are swallowed the same way.
				try {
					// Create a new merged region with the same shape at the new row
					CellRangeAddress newCellRangeAddress = new CellRangeAddress(
						destinationRow.getRowNum(),
						destinationRow.getRowNum()+(cellRangeAddress.getLastRow()-cellRangeAddress.getFirstRow()), 
						cellRangeAddress.getFirstColumn(),
						cellRangeAddress.getLastColumn());
					sheet.addMergedRegion(newCellRangeAddress);
				} catch(Exception ex){
				}
			}
	}

	/**
	 * Copy value from one cell to another
	 * @param source
	 * @param destination
	 * @throws Exception
	 */
	public void copyValue(SXSSFCell source, SXSSFCell destination) throws Exception {
		// Copies between two rows that are both still in the streaming window; the rules match the
		// XSSF copy, including skipping empty strings.
		if(source == null)
			return;
		if(destination == null)
			return;
		if(source.getCellTypeEnum() == CellType.STRING && source.getStringCellValue().isEmpty())
			return;
		switch(source.getCellTypeEnum()) {
			case STRING: 
				destination.setCellValue(source.getStringCellValue()); 
				break; 
			case NUMERIC: 
				destination.setCellValue(source.getNumericCellValue()); 
				break; 
			case BLANK: 
				destination.setCellType(CellType.BLANK); 
				break; 
			case BOOLEAN: 
				destination.setCellValue(source.getBooleanCellValue()); 
				break; 
			case ERROR: 
				destination.setCellErrorValue(source.getErrorCellValue()); 
				break; 
			case FORMULA: 
				destination.setCellFormula(source.getCellFormula()); 
				break; 
			default: 
				break;
		}
	}

	/**
	 * Get date in locale format from timestamp
	 * @param timestamp
	 * @return
	 */
	public String getDate(long timestamp) {
		// The pattern is looked up through Shared.getMessage with the default pattern text as key,
		// and the date is rendered in the JVM default time zone. A new formatter per call also
		// means no SimpleDateFormat, a class that is not thread-safe, is shared between threads.
		SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat(Shared.getMessage("yyyy-MM-dd HH:mm:ss"));
		ISO8601DATEFORMAT.setTimeZone(TimeZone.getDefault());
		return ISO8601DATEFORMAT.format(timestamp);
	}

	/**
	 * Get the number of days between two timestamp
	 * @param timestamp1
	 * @param timestamp2
	 * @return
	 */
	public int getNumberOfDays(long timestamp1, long timestamp2) {
		// Both timestamps are truncated to local midnight in the default time zone, so only
		// calendar dates count.
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(timestamp1);
		calendar1.set(Calendar.HOUR_OF_DAY,0);
		calendar1.set(Calendar.MINUTE,0);
		calendar1.set(Calendar.SECOND,0);
		calendar1.set(Calendar.MILLISECOND,0);

		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(timestamp2);
		calendar2.set(Calendar.HOUR_OF_DAY,0);
		calendar2.set(Calendar.MINUTE,0);
		calendar2.set(Calendar.SECOND,0);
		calendar2.set(Calendar.MILLISECOND,0);

		// The do-while always runs once, so the result is at least 1. The same day gives 1. For 1
		// January against 3 January, the first step reaches 2 January, still earlier, and the
		// second reaches 3 January, which is not, giving 2. A timestamp2 earlier than timestamp1
		// also gives 1. Stepping by calendar days rather than fixed milliseconds keeps
		// daylight-saving shifts from skewing the count.
		int numberOfDays = 0;
		do{
			numberOfDays++;
			calendar1.add(Calendar.DAY_OF_MONTH,1);
		} while(calendar1.getTimeInMillis() < calendar2.getTimeInMillis());
		return numberOfDays;
	}

	/**
	 * Set border to merge cells FOR XSSF
	 * @param xssfsheet
	 * @param cellRangeAddress
	 * @param borderStyle
	 */
	public void setBorder(XSSFSheet xssfsheet, CellRangeAddress cellRangeAddress, BorderStyle borderStyle) {
		// RegionUtil styles the cells along each side of the range, so the merged block gets a
		// full outline while inner cells are left untouched.
		RegionUtil.setBorderTop(borderStyle, cellRangeAddress, xssfsheet);
		RegionUtil.setBorderLeft(borderStyle, cellRangeAddress, xssfsheet);
		RegionUtil.setBorderBottom(borderStyle, cellRangeAddress, xssfsheet);
		RegionUtil.setBorderRight(borderStyle, cellRangeAddress, xssfsheet);
	}

	/**
	 * Set border to merge cells FOR SXSSF
	 * @param sxssfsheet
	 * @param cellRangeAddress
	 * @param borderStyle
	 */
	public void setBorder(SXSSFSheet sxssfsheet, CellRangeAddress cellRangeAddress, BorderStyle borderStyle) {
		// Same four-edge outline, applied through a streaming sheet.
		RegionUtil.setBorderTop(borderStyle, cellRangeAddress, sxssfsheet);
		RegionUtil.setBorderLeft(borderStyle, cellRangeAddress, sxssfsheet);
		RegionUtil.setBorderBottom(borderStyle, cellRangeAddress, sxssfsheet);
		RegionUtil.setBorderRight(borderStyle, cellRangeAddress, sxssfsheet);
	}

	/**
	 * Export the document to pdf through LibreOffice
	 * @param xlsx
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] toPDF(byte[] xlsx) throws ServerException, Exception {
		XDesktop xDesktop=null;
		try{
			// The LibreOffice binary folder comes from the server configuration;
			// BootstrapSocketConnector launches an office process from there and connects to it
			// over a socket, returning its UNO context.
			String oooExeFolder=((Configuration)Shared.configuration).detail.libreOfficebinaryPath;

			XComponentContext xContext =BootstrapSocketConnector.bootstrap(oooExeFolder);
			XMultiComponentFactory xMCF = xContext.getServiceManager();
			Object oDesktop =xMCF.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
			xDesktop = UnoRuntime.queryInterface(XDesktop.class, oDesktop);
			XComponentLoader xCompLoader = UnoRuntime.queryInterface(XComponentLoader.class, xDesktop);
			PropertyValue propertyValues[] = new PropertyValue[2];
			propertyValues[0] = new PropertyValue();
			// Hidden keeps the office from opening a window, and InputStream together with the
			// private:stream URL loads the document straight from the byte array instead of a
			// file.
			propertyValues[0].Name = "Hidden";
			propertyValues[0].Value=Boolean.TRUE;
			propertyValues[1] = new PropertyValue();
			propertyValues[1].Name = "InputStream";
			propertyValues[1].Value =new ByteArrayToXInputStreamAdapter(xlsx);
			XComponent xComp = xCompLoader.loadComponentFromURL("private:stream", "_blank", 0, propertyValues);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComp);
			// The document is stored into the in-memory stream through the named export filter,
			// and Overwrite is set so the store call accepts the target.
			propertyValues = new PropertyValue[3];
			propertyValues[0] = new PropertyValue();
			propertyValues[0].Name = "Overwrite";
			propertyValues[0].Value=Boolean.TRUE;
			propertyValues[1] = new PropertyValue();
			propertyValues[1].Name = "FilterName";
			propertyValues[1].Value = "calc_pdf_Export";
			propertyValues[2] = new PropertyValue();
			propertyValues[2].Name = "OutputStream";
			propertyValues[2].Value =new OutputStreamToXOutputStreamAdapter(bos);
			xStorable.storeToURL("private:stream",propertyValues);
			byte[] pdf = bos.toByteArray();
			bos.close();
			return pdf;
		} catch(Exception ex){
			// Every failure, from connection to export, surfaces as one ServerException with a
			// message localised for language.
			throw new ServerException(Shared.getMessage(language,"Error generating pdf"));
		} finally {
			// The office instance is asked to shut down whether the PDF was stored or not.
			if(xDesktop!=null)
				xDesktop.terminate();
		}
	}

	/**
	 * Export the workbook to csv (semicolon separated)
	 * @param xlsx
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] toCSV(byte[] xlsx) throws ServerException, Exception {
		try{

			// Rows are read from the saved bytes, not from the workbook field. evaluateInCell
			// replaces each formula with its computed result inside that copy only.
			XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx));
			XSSFFormulaEvaluator fe = workbook.getCreationHelper().createFormulaEvaluator();
			DataFormatter formatter = new DataFormatter();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(bos,true,"UTF-8");

			//UTF-8 byte order mark
			byte bom[]={(byte)0xEF,(byte)0xBB,(byte)0xBF};
			out.write(bom);

			for(int i=0;i < workbook.getNumberOfSheets();i++){
				XSSFSheet sheet=workbook.getSheetAt(i);
				// getLastRowNum is zero-based and inclusive, so r reaches the last row; a row that
				// was never created still produces a line holding a single semicolon.
				int rn = sheet.getLastRowNum();
				for(int r=0;r<=rn;r++){
					XSSFRow row=sheet.getRow(r);
					if(row == null)
						out.println(';');
					else {
						boolean firstCell=true;
						// getLastCellNum is one past the last cell index, so c stops after the
						// last cell. Absent cells come back null and leave an empty field, and a
						// row with no cells prints an empty line because getLastCellNum is then
						// -1.
						int cn=row.getLastCellNum();
						for(int c=0;c<cn;c++){
							XSSFCell cell = row.getCell(c,Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
							// The separator goes before every field except the first, so a row of
							// three cells produces exactly two semicolons.
							if(!firstCell)
								out.print(';');
							// Booleans print as true or false, and numbers use Java's double
							// formatting, so 5 becomes 5.0. Strings, and formulas as DataFormatter
							// renders the evaluated value, are quoted where they hold the separator,
							// a quote or a line break. Blanks, errors and any failure leave the
							// field empty.
							try{
								if(cell!=null){
									if (cell.getCellTypeEnum()==CellType.BLANK)
										out.print("");
									else if (cell.getCellTypeEnum()==CellType.BOOLEAN)
										out.print(cell.getBooleanCellValue());
									else if (cell.getCellTypeEnum()==CellType.ERROR)
										out.print("");
									else if (cell.getCellTypeEnum()==CellType.FORMULA)
										out.print(encodeValue(formatter.formatCellValue(fe.evaluateInCell(cell))));
									else if (cell.getCellTypeEnum()==CellType.NUMERIC)
										out.print(cell.getNumericCellValue());
									else if (cell.getCellTypeEnum()==CellType.STRING)
										out.print(encodeValue(cell.getStringCellValue()));
									else if (cell.getCellTypeEnum()==CellType._NONE)
										out.print("");
									else
										out.print("");
								}
							} catch(Exception ex){}
							firstCell=false;
						}
						out.println();
					}
				}
			}
			// Closing the PrintStream flushes it before the buffer is read. Closing a
			// ByteArrayOutputStream keeps its bytes, so toByteArray still returns them.
			out.close();
			bos.close();

			return bos.toByteArray();
		} catch(Exception ex){
			throw new ServerException(Shared.getMessage(language,"Error generating csv"));
		}
	}

	private static Pattern rxquote = Pattern.compile("\"");

	private static String encodeValue(String value) {
		boolean needQuotes = false;
		if ((value.indexOf(';') != -1) || (value.indexOf('"') != -1) || (value.indexOf('\n') != -1) || (value.indexOf('\r') != -1))
			needQuotes = true;

		Matcher m = rxquote.matcher(value);
		if (m.find())
			needQuotes = true;

		value = m.replaceAll("\"\"");
		if (needQuotes)
			return "\"" + value + "\"";
		else
			return value;
	}
}
