/*
 * Produces the VPV form of the access report on the base class's construction and generate flow.
 * loadTemplate opens the -VPV template, and fill writes a different set of cells. Only the last
 * state's violation feeds the fine row, and the device supplies location and direction. No owner
 * data is written, and the police license goes in as text only. The entry and exit plate pictures
 * are found by exact name through getImage.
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

/**
 * Report variant with its own template and cell layout, taking the fine from the last state's
 * violation.
 */
public class ReportAccessVPV extends ReportAccess {

	public ReportAccessVPV(String language, String format, AccessEnforcement_Detection detection) throws Exception {
		super(language, format, detection);
	}

	@Override
	public void loadTemplate(String language) throws ServerException, IOException
	  {
	    // This uses the same lookup as the base class, disk first and then resources, but for the
	    // -VPV file. It runs from the base constructor, so it uses only its parameter and static
	    // calls.
	    String filename="data/"+art.servers.Shared.getApplicationName()+"/templates/"+language+"/art.library.model.devices.gost.access.AccessEnforcement-VPV.xlsx";
	    File file=new File(filename);
	    if(file.exists()==false) file=Resources.getResourceFile(filename);
	    if(file.exists()==false) throw new ServerException(art.servers.Shared.getMessage(language,"Template not found"));
	    
	    try(FileInputStream input=new FileInputStream(file)) { workbook=new XSSFWorkbook(input); }
	  }
	
	@Override
  protected void fill() throws Exception
  {
    AccessEnforcement_Detection_State detection_state=this.detection.getLastState();

    // The date pattern is fixed here, while the time pattern is still looked up by language.
    SimpleDateFormat formato1=new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat formato2=new SimpleDateFormat(art.servers.Shared.getMessage(language,"HH:mm:ss"));

    XSSFSheet xssfsheet=workbook.getSheetAt(0);

    try {
    	
      // Without a violation in the last state the fine cells keep the template text.
      if(detection_state.violation != null) {
      getXSSFCell(xssfsheet, "A12").setCellValue(nonull(detection_state.violation.description));
      // The fine fields fill row 11 from column A to O. An exception in any field is printed, and
      // the rest of the row is skipped.
      getXSSFCell(xssfsheet, "A11").setCellValue(nonull(detection_state.violation.LSV));
      getXSSFCell(xssfsheet, "C11").setCellValue(nonull(detection_state.violation.RGC));
      getXSSFCell(xssfsheet, "D11").setCellValue(nonull(detection_state.violation.type));
      getXSSFCell(xssfsheet, "E11").setCellValue(nonull(detection_state.violation.amount));
      getXSSFCell(xssfsheet, "I11").setCellValue(nonull(detection_state.violation.bonus));
      getXSSFCell(xssfsheet, "N11").setCellValue(nonull(detection_state.violation.points));
      getXSSFCell(xssfsheet, "O11").setCellValue(nonull(detection_state.violation.key));
      }
    } catch (Exception ex) {
    	ex.printStackTrace();
    }
    
    try
    {
      // A null timestamp or device throws and skips the remaining cells here, including the plate
      // in B16.
      getXSSFCell(xssfsheet, "A5").setCellValue(formato1.format(detection.timestamp));
      getXSSFCell(xssfsheet, "F5").setCellValue(formato2.format(detection.timestamp));
         
      getXSSFCell(xssfsheet, "B7").setCellValue(nonull(detection.device.location));
      getXSSFCell(xssfsheet, "B8").setCellValue(nonull(detection.device.direction));
      getXSSFCell(xssfsheet, "B16").setCellValue(nonull(detection_state.vehicle.getPlate()));
    }
    catch(Exception ex) {}
    
   
    try
    {
      // Only the license text goes into D22. No license image is added in this layout.
      String id=getPoliceLicense();
      getXSSFCell(xssfsheet, "D22").setCellValue(nonull(id));
    }
    catch(Exception ex) {}
    
    try
    {
      // The entry plate is drawn into the first area and the exit plate into the second; names
      // must match exactly, unlike the prefix match in the base class.
      Optional<byte[]> primaryPlate = getImage(art.servers.Shared.getMessage("Plate entry"));
      // Image names are compared with the text getMessage returns for these keys.
      Optional<byte[]> secondaryPlate = getImage(art.servers.Shared.getMessage("Plate exit"));
      
      if (primaryPlate.isPresent()) {
    	  // Both pictures are registered as PNG and anchored to zero-based columns 17 to 39. The
    	  // entry plate covers rows 1 to 11 and the exit plate rows 12 to 22.
    	  int pictureIndex=workbook.addPicture(primaryPlate.get(), XSSFWorkbook.PICTURE_TYPE_PNG);
    	  XSSFDrawing drawing=xssfsheet.createDrawingPatriarch();
	      XSSFClientAnchor anchor=new XSSFClientAnchor();
	      anchor.setCol1(17);
	      anchor.setRow1(1);
	      anchor.setCol2(39);
	      anchor.setRow2(11);
	      drawing.createPicture(anchor, pictureIndex);
	  }
      
      if (secondaryPlate.isPresent()) {
    	  int pictureIndex=workbook.addPicture(secondaryPlate.get(), XSSFWorkbook.PICTURE_TYPE_PNG);
    	  XSSFDrawing drawing=xssfsheet.createDrawingPatriarch();
	      XSSFClientAnchor anchor=new XSSFClientAnchor();
	      anchor.setCol1(17);
	      anchor.setRow1(12);
	      anchor.setCol2(39);
	      anchor.setRow2(22);
	      drawing.createPicture(anchor, pictureIndex);
	  }
      
    }
    catch(Exception ex) {}
  }
	
	/**
	 * Skips null images and images without a name, and returns the data of one whose name matches.
	 * If several share the name, findAny does not fix which is returned. A null images list
	 * throws, and the caller's try block absorbs it.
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
