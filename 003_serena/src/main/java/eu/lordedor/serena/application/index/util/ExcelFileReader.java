/*
 * Reads every sheet of an .xls workbook through Apache POI's HSSF classes into nested lists of
 * sheets, then rows, then cell values. Numbers come back as Double, date-formatted numbers as Date
 * and text as String. Formula cells give their numeric result, and any other cell type gives null.
 * Errors on a single cell become a marker string. Any other failure is logged and rethrown as
 * SerenaException.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public final class ExcelFileReader {
	/**
	 * False, so formula cells yield their computed numeric value rather than the formula text.
	 */
	private static final boolean usesFormulas = false;

	private static HSSFWorkbook readFile(String filename) throws IOException {
		return new HSSFWorkbook(new FileInputStream(filename));
	}

	/**
	 * Null-row limit per sheet; past it the whole read stops, as checked in the row loop.
	 */
	private final int numNullRowsBeforeEOF = 10;

	public List<List<List<Object>>> fileAsMatrix(String fileName) throws SerenaException {
		List<List<List<Object>>> resultMatrix = new ArrayList<List<List<Object>>>();
		try {
			HSSFWorkbook wb = readFile(fileName);

			for (int k = 0; k < wb.getNumberOfSheets(); k++) {
				HSSFSheet sheet = wb.getSheetAt(k);
				// getLastRowNum is a zero-based index, so adding 1 counts every row slot,
				// including missing rows.
				int rows = sheet.getLastRowNum() + 1;
				int nullRows = 0;
				List<List<Object>> aSheet = new ArrayList<List<Object>>();
				// The sheet list is added before it is filled, so an early return still includes
				// the rows read so far.
				resultMatrix.add(aSheet);
				LogService.getInstance().debug("[ExcelFileReader]: sheet " + k + " \"" + wb.getSheetName(k));
				for (int r = 0; r < rows; r++) {
					HSSFRow row = sheet.getRow(r);
					if (row != null) {
						List<Object> aRow = new ArrayList<Object>();
						aSheet.add(aRow);
						// getLastCellNum is one past the last cell index, so c reaches the last
						// column; a row with no cells gives -1 and skips the loop.
						int cells = row.getLastCellNum();
						LogService.getInstance().debug("[ExcelFileReader]: ROW " + row.getRowNum() + " has " + cells + " cell(s).");
						for (int c = 0; c < cells; c++) {
							Object value = null;
							HSSFCell cell = row.getCell(c);
							// A missing cell adds null, so every value keeps its column.
							if (cell != null) {
								try {
									switch (cell.getCellType()) {
									case HSSFCell.CELL_TYPE_FORMULA:
										if (usesFormulas)
											value = cell.getCellFormula();
										else
											value = cell.getNumericCellValue();
										break;
									case HSSFCell.CELL_TYPE_NUMERIC:
										if (HSSFDateUtil.isCellDateFormatted(cell)) {
											value = cell.getDateCellValue();
										} else
											value = cell.getNumericCellValue();
										break;
									case HSSFCell.CELL_TYPE_STRING:
										value = cell.getStringCellValue();
										break;
									default:
									}
								} catch (Exception e) {
									LogService.getInstance().warn("[ExcelFileReader]->fileAsMatrix has reported an error in reading cell: " + e.getMessage());
									value = "errore in lettura";
								}

							} 
							aRow.add(value);
						}
					} else {
						// do not add this row, it is NULL
						if (nullRows++ >= numNullRowsBeforeEOF) {
							LogService
									.getInstance()
									.debug("[ExcelFileReader]: After founding "
											+ numNullRowsBeforeEOF
											+ " null rows, EOF is assumed and import is over");
							// breaks cycles including sheets
							return resultMatrix;
						}
					}
				}
			}

		} catch (Exception e) {
			// Wraps every exception, including a failure to open the file, in SerenaException.
			LogService.getInstance().error("[ExcelFileReader] cannot read sheet: " + e.toString());
			throw new SerenaException("Errore lettura file excel:" + e.getMessage());
		}
		return resultMatrix;

	}
}
