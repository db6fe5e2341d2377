/*
 * Produces the ZPR form of the access report on the base class's construction and generate flow,
 * with its own template and cells. fill writes the entry and exit locations and times from
 * detection.zpr. It fills the fine row from the last state's violation, reformatting amount, bonus
 * and points. It also writes the detection time and plate, and adds the plate and overview
 * pictures found by exact name through getImage. No police license or owner data is written.
 */
package art.servers.gost.access.reports;

import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.utils.resources.Resources;
import art.servers.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.Optional;

import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportAccessZPR extends ReportAccess {

	public ReportAccessZPR(String language, String format, AccessEnforcement_Detection detection) throws Exception {
		super(language, format, detection);
	}

	@Override
	public void loadTemplate(String language) throws ServerException, IOException
	  {
	    // Disk first, then resources, for the -ZPR file. It runs during base construction, so it
	    // uses only its parameter and static calls.
	    String filename="data/"+art.servers.Shared.getApplicationName()+"/templates/"+language+"/art.library.model.devices.gost.access.AccessEnforcement-ZPR.xlsx";
	    File file=new File(filename);
	    if(file.exists()==false) file=Resources.getResourceFile(filename);
	    if(file.exists()==false) throw new ServerException(art.servers.Shared.getMessage(language,"Template not found"));
	    
	    try(FileInputStream input=new FileInputStream(file)) { workbook=new XSSFWorkbook(input); }
	  }
	
	@Override
  protected void fill() throws Exception
  {
    AccessEnforcement_Detection_State detection_state=this.detection.getLastState();

    SimpleDateFormat formato1=new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat formato2=new SimpleDateFormat(art.servers.Shared.getMessage(language,"HH:mm:ss"));

    XSSFSheet xssfsheet=workbook.getSheetAt(0);

    try { 
      // Each zpr field is written only when present. A timestamp is written as the date, a space,
      // then the time.
      if(detection.zpr != null)
    {
      if(detection.zpr.entryLocation != null)
      getXSSFCell(xssfsheet, "B7").setCellValue(nonull(detection.zpr.entryLocation));
      if(detection.zpr.entryTimestamp != null)
      getXSSFCell(xssfsheet, "B8").setCellValue(formato1.format(detection.zpr.entryTimestamp) +" "+ formato2.format(detection.zpr.entryTimestamp));
      if(detection.zpr.exitLocation != null)
      getXSSFCell(xssfsheet, "B9").setCellValue(nonull(detection.zpr.exitLocation));
      if(detection.zpr.exitTimestamp != null)
      getXSSFCell(xssfsheet, "B10").setCellValue(formato1.format(detection.zpr.exitTimestamp) +" "+ formato2.format(detection.zpr.exitTimestamp));
    }
    // If the zpr writes throw, these violation cells are skipped too, since both share the outer
    // try.
    if(detection_state.violation != null)
    {
    	try {
	    // All three values are parsed before any is written, so one unparseable number leaves
	    // every numeric cell untouched, while the text cells below are still written.
	    float amount = Float.parseFloat(detection_state.violation.amount);
	    float bonus = Float.parseFloat(detection_state.violation.bonus);
	    int points = Integer.parseInt(detection_state.violation.points);
	      // Amount and bonus get two decimals, so "60" becomes 60.00. String.format uses the
	      // default locale, which decides the decimal separator.
	      getXSSFCell(xssfsheet, "E13").setCellValue(nonull(String.format ("%.2f", amount)));
	      getXSSFCell(xssfsheet, "I13").setCellValue(nonull(String.format ("%.2f", bonus)));
	      getXSSFCell(xssfsheet, "N13").setCellValue(nonull(String.valueOf(points)));
    	} catch (Exception ex) {}

      // The record number goes to M2 and the text fields to row 13 and A14.
      getXSSFCell(xssfsheet, "M2").setCellValue(nonull(detection_state.violation.record));
      getXSSFCell(xssfsheet, "A14").setCellValue(nonull(detection_state.violation.description));
      getXSSFCell(xssfsheet, "A13").setCellValue(nonull(detection_state.violation.LSV));
      getXSSFCell(xssfsheet, "C13").setCellValue(nonull(detection_state.violation.RGC));
      getXSSFCell(xssfsheet, "D13").setCellValue(nonull(detection_state.violation.type));
      getXSSFCell(xssfsheet, "O13").setCellValue(nonull(detection_state.violation.key));

    }
    } catch (Exception ex) {
    	ex.printStackTrace();
    }
    
    try
    {
      // A null timestamp throws and also skips the plate in B18.
      getXSSFCell(xssfsheet, "A5").setCellValue(formato1.format(detection.timestamp));
      getXSSFCell(xssfsheet, "F5").setCellValue(formato2.format(detection.timestamp));
         
      getXSSFCell(xssfsheet, "B18").setCellValue(nonull(detection_state.vehicle.getPlate()));
    }
    catch(Exception ex) {}
    
    
    try
    {
      // Names must equal "plate" and "overview" exactly, with no prefix matching.
      Optional<byte[]> plate = getImage("plate");
      Optional<byte[]> overview = getImage("overview");
      
      if (plate.isPresent()) {
    	  // Both pictures are registered as PNG and anchored to zero-based columns 17 to 38. The
    	  // plate covers rows 6 to 14 and the overview rows 16 to 24.
    	  int pictureIndex=workbook.addPicture(plate.get(), XSSFWorkbook.PICTURE_TYPE_PNG);
    	  XSSFDrawing drawing=xssfsheet.createDrawingPatriarch();
	      XSSFClientAnchor anchor=new XSSFClientAnchor();
	      anchor.setCol1(17);
	      anchor.setRow1(6);
	      anchor.setCol2(38);
	      anchor.setRow2(14);
	      drawing.createPicture(anchor, pictureIndex);
	  }
      
      if (overview.isPresent()) {
    	  int pictureIndex=workbook.addPicture(overview.get(), XSSFWorkbook.PICTURE_TYPE_PNG);
    	  XSSFDrawing drawing=xssfsheet.createDrawingPatriarch();
	      XSSFClientAnchor anchor=new XSSFClientAnchor();
	      anchor.setCol1(17);
	      anchor.setRow1(16);
	      anchor.setCol2(38);
	      anchor.setRow2(24);
	      drawing.createPicture(anchor, pictureIndex);
	  }
      
    }
    catch(Exception ex) {}
  }
	
	/**
	 * Returns the data of an image whose name equals the argument, skipping null entries and null
	 * names. When several share a name, which match is returned is left to findAny.
	 */
	private Optional<byte[]> getImage(String name) {
		return detection.images.stream()
				.filter(Objects::nonNull)
				.filter(image -> image.name != null)
				.filter(image -> image.name.equals(name))
				.map(image -> image.data)
				.findAny();
	}

}
