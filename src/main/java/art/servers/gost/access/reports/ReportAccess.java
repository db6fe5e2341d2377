/*
 * Fills a language-specific XLSX template with one access detection's fine, time, place, vehicle,
 * owner, police license and pictures, and returns the saved workbook. The constructor loads the
 * template into the inherited workbook. generate then runs fill, recalculates formulas and saves
 * through saveAndClose with the stored format. Subclasses override loadTemplate and fill to use
 * another template and cell layout, and reuse getPoliceLicense and nonull. Each part of fill has
 * its own try block, so missing data leaves that part's later cells as in the template instead of
 * failing the whole report.
 */
package art.servers.gost.access.reports;

import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.utils.resources.Resources;
import art.servers.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportAccess extends XLSX
{
  
  protected String language=null;
  protected AccessEnforcement_Detection detection=null;
  protected String format=null;
  
  /**
   * loadTemplate is called from here and can be overridden, so a subclass override runs before
   * that subclass's own fields are initialised and may use only its parameter and static calls. A
   * missing template makes construction throw.
   */
  public ReportAccess(String language, String format, AccessEnforcement_Detection detection) throws Exception
  {
    this.language=language;
    this.detection=detection;
    this.format=format;
    loadTemplate(language);
  }
  
  public void loadTemplate(String language) throws ServerException, IOException
  {
    // The on-disk path under data/<application>/templates/<language>/ is tried first, then the
    // same path through Resources.getResourceFile. If neither exists, a ServerException with a
    // localised message is thrown.
    String filename="data/"+art.servers.Shared.getApplicationName()+"/templates/"+language+"/art.library.model.devices.gost.access.AccessEnforcement.xlsx";
    File file=new File(filename);
    if(file.exists()==false) file=Resources.getResourceFile(filename);
    if(file.exists()==false) throw new ServerException(art.servers.Shared.getMessage(language,"Template not found"));
    
    try(FileInputStream input=new FileInputStream(file)) { workbook=new XSSFWorkbook(input); }
  }

  public byte[] generate() throws Exception
  {
    fill();
    
    // Recalculation runs after fill, so template formulas that depend on the filled cells hold
    // current values in the saved file.
    workbook.setForceFormulaRecalculation(true);
    XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
    
    workbook.setActiveSheet(0);
    workbook.setSelectedTab(0);
   
    return saveAndClose(format);
  }

  protected void fill() throws Exception
  {
    // If this last state is null, the sections that read it fail inside their try blocks and their
    // cells keep the template text.
    AccessEnforcement_Detection_State detection_state=this.detection.getLastState();

    SimpleDateFormat formato1=new SimpleDateFormat(art.servers.Shared.getMessage(language,"dd/MM/yyyy"));
    SimpleDateFormat formato2=new SimpleDateFormat(art.servers.Shared.getMessage(language,"HH:mm:ss"));

    XSSFSheet xssfsheet=workbook.getSheetAt(0);

    // A processed result takes precedence over the violation, and the record number is written to
    // both I2 and B37. With neither present, the fine cells keep the template text. Any exception
    // is printed and filling goes on.
    try { if(detection_state.processed!=null)
    {
      getXSSFCell(xssfsheet, "I2").setCellValue(nonull(detection_state.processed.record));
      getXSSFCell(xssfsheet, "B37").setCellValue(nonull(detection_state.processed.record));
      
      getXSSFCell(xssfsheet, "J6").setCellValue(nonull(detection_state.processed.amount));
      getXSSFCell(xssfsheet, "L6").setCellValue(nonull(detection_state.processed.points));
      getXSSFCell(xssfsheet, "B13").setCellValue(nonull(detection_state.processed.description));
    }
    else if(detection_state.violation!=null)
    {
      getXSSFCell(xssfsheet, "I2").setCellValue(nonull(detection_state.violation.record));
      getXSSFCell(xssfsheet, "B37").setCellValue(nonull(detection_state.violation.record));
      
      getXSSFCell(xssfsheet, "J6").setCellValue(nonull(detection_state.violation.amount));
      getXSSFCell(xssfsheet, "L6").setCellValue(nonull(detection_state.violation.points));
      getXSSFCell(xssfsheet, "B13").setCellValue(nonull(detection_state.violation.description));
    }
    } catch(Exception ex) {ex.printStackTrace();}
    
    try
    {
      // A null timestamp or device throws and skips the rest of this block, including the plate in
      // B17.
      getXSSFCell(xssfsheet, "I3").setCellValue(formato1.format(detection.timestamp));
      getXSSFCell(xssfsheet, "K3").setCellValue(formato2.format(detection.timestamp));
         
      getXSSFCell(xssfsheet, "B10").setCellValue(nonull(detection.device.location));
      getXSSFCell(xssfsheet, "H10").setCellValue(nonull(detection.device.kilometricPoint));
      getXSSFCell(xssfsheet, "I10").setCellValue(nonull(detection.device.direction));
      
      getXSSFCell(xssfsheet, "B17").setCellValue(nonull(detection_state.vehicle.getPlate()));
    }
    catch(Exception ex) {}

    try
    {
      // Any null link in the atex5 chain throws and ends this block at that point. Cells already
      // written stay filled.
      getXSSFCell(xssfsheet, "H17").setCellValue(nonull(detection_state.vehicle.atex5.datosGenerales.descripcionVehiculo.tipoVehiculo.descripcion));
      getXSSFCell(xssfsheet, "I17").setCellValue(nonull(detection_state.vehicle.atex5.datosGenerales.descripcionVehiculo.marca.descripcion+" "+detection_state.vehicle.atex5.datosGenerales.descripcionVehiculo.modelo));
      
      // A physical person is identified by document number and name parts joined with spaces.
      // Otherwise a legal person is identified by tax id and company name. With neither id, B21
      // and F21 are left as they are.
      if(detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaFisica.idDocumento!=null)
      {
        getXSSFCell(xssfsheet, "B21").setCellValue(nonull(detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaFisica.idDocumento));
        String name=(detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaFisica.nombre);
        name+=" "+detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaFisica.apellido1;
        name+=" "+detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaFisica.apellido2;
        
        getXSSFCell(xssfsheet, "F21").setCellValue(nonull(name));
      }
      else if(detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaJuridica.cif!=null)
      {
        getXSSFCell(xssfsheet, "B21").setCellValue(nonull(detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaJuridica.cif));
        getXSSFCell(xssfsheet, "F21").setCellValue(nonull(detection_state.vehicle.atex5.datosGenerales.titular.datosPersona.personaJuridica.razonSocial));
      }
      
      getXSSFCell(xssfsheet, "D24").setCellValue(nonull(detection_state.vehicle.atex5.datosGenerales.titular.domicilio.municipio));
      
      // A negative code is reduced to its low 16 bits read as unsigned, so -15536 becomes 50000.
      // %05d then pads it, so 8001 is written as 08001.
      int code=detection_state.vehicle.atex5.datosGenerales.titular.domicilio.codPostal;
      if(code<0) code=code&0xffff;
      
      // Collapses whitespace runs, drops the space before commas and trims, so "CALLE  MAYOR ,  3"
      // becomes "CALLE MAYOR, 3".
      String address=detection_state.vehicle.atex5.datosGenerales.titular.domicilio.calle.replaceAll("\\s{2,}", " ").replaceAll(" ,",",").trim();
      
      getXSSFCell(xssfsheet, "B23").setCellValue(nonull(address));
      getXSSFCell(xssfsheet, "I24").setCellValue(nonull(String.format("%05d",code)));
      getXSSFCell(xssfsheet, "K24").setCellValue(nonull(detection_state.vehicle.atex5.datosGenerales.titular.domicilio.provincia.descripcion));
    }
    catch(Exception ex) {}
    
    try
    {
      String id=getPoliceLicense();
      getXSSFCell(xssfsheet, "D33").setCellValue(nonull(id));

      // The license image is read only from disk, as <license>.png in the language's template
      // folder. If it cannot be read, no picture is added, but D33 keeps the license text already
      // written.
      byte[] data=Files.readAllBytes(new File("data/"+art.servers.Shared.getApplicationName()+"/templates/"+language+"/"+getPoliceLicense()+".png").toPath());

      XSSFDrawing drawing2=xssfsheet.createDrawingPatriarch();
      // Covers zero-based columns 1 to 5 and rows 33 to 35, and moves and resizes with those
      // cells.
      XSSFClientAnchor anchor2=new XSSFClientAnchor(9525, 9525, -9525, -9525, 1, 33, 5, 35); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      anchor2.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
      drawing2.createPicture(anchor2, workbook.addPicture(data, XSSFWorkbook.PICTURE_TYPE_PNG));
    }
    catch(Exception ex) {}
    
    try
    {
      // Overview images are placed before plate images. Both loops match by name prefix and share
      // the pictures counter, so plates take the slots after the overviews.
      List<AccessEnforcement_Detection_Image> images=detection.images;
      
      int pictures=0;
      
      for(int f=0; f<images.size(); f++)
        if(images.get(f).name.indexOf("overview")==0)
        {
          XSSFDrawing drawing=xssfsheet.createDrawingPatriarch();
          // The layout depends on the total number of images, not on how many match, so three
          // images with two matches still use the four-slot grid. The counter advances only on
          // success, so after the first null anchor every later image is skipped too.
          XSSFClientAnchor anchor=getAnchor(pictures,images.size());
          if(anchor!=null)
          {
            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
            drawing.createPicture(anchor, workbook.addPicture(images.get(f).data, XSSFWorkbook.PICTURE_TYPE_JPEG));
            pictures++;
          }
        }
      
      for(int f=0; f<images.size(); f++)
        if(images.get(f).name.indexOf("plate")==0)
        {
          XSSFDrawing drawing=xssfsheet.createDrawingPatriarch();
          XSSFClientAnchor anchor=getAnchor(pictures,images.size());
          if(anchor!=null)
          {
            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
            drawing.createPicture(anchor, workbook.addPicture(images.get(f).data, XSSFWorkbook.PICTURE_TYPE_JPEG));
            pictures++;
          }
        }
    }
    catch(Exception ex) {}
  }

  /**
   * Picks a cell area within zero-based columns 1 to 19 and rows 37 to 73. A total of one uses the
   * whole area whatever the number. Up to four uses a 2 by 2 grid split at column 12 and row 55.
   * More uses a 3 by 3 grid split at columns 9 and 15 and rows 49 and 61. A number past the grid,
   * such as 9 with total 12, gets null.
   */
  protected XSSFClientAnchor getAnchor(int number, int total)
  {
    if(total==1) return new XSSFClientAnchor(0, 0, 0, 0, 1, 37, 19, 73); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
    else if(total<=4)
    {
           if(number==0) return new XSSFClientAnchor(0, 0, 0, 0, 1, 37, 12, 55); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==1) return new XSSFClientAnchor(0, 0, 0, 0, 12, 37, 19, 55); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==2) return new XSSFClientAnchor(0, 0, 0, 0, 1, 55, 12, 73); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==3) return new XSSFClientAnchor(0, 0, 0, 0, 12, 55, 19, 73); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
    }
    else
    {
           if(number==0) return new XSSFClientAnchor(0, 0, 0, 0, 1, 37, 9, 49); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==1) return new XSSFClientAnchor(0, 0, 0, 0, 9, 37, 15, 49); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==2) return new XSSFClientAnchor(0, 0, 0, 0, 15, 37, 19, 49); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==3) return new XSSFClientAnchor(0, 0, 0, 0, 1, 49, 9, 61); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==4) return new XSSFClientAnchor(0, 0, 0, 0, 9, 49, 15, 61); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==5) return new XSSFClientAnchor(0, 0, 0, 0, 15, 49, 19, 61); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==6) return new XSSFClientAnchor(0, 0, 0, 0, 1, 61, 9, 73); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==7) return new XSSFClientAnchor(0, 0, 0, 0, 9, 61, 15, 73); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
      else if(number==8) return new XSSFClientAnchor(0, 0, 0, 0, 15, 61, 19, 73); // (dx1, dy1, dx2, dy2, col1, row1, col2, row2)
    }
    
    return null;
  }

  /**
   * Scans from the last state back and returns the police license of the newest state whose
   * validation has one. Returns null when none has one, or when reading the states throws.
   */
  protected String getPoliceLicense()
  {
    try
    {
      for(int f=detection.states.size()-1; f>=0; f--)
      {
        if(detection.states.get(f).validation==null) continue;
        if(detection.states.get(f).validation.policeLicense==null) continue;
        
        return detection.states.get(f).validation.policeLicense;
      }
    }
    catch(Exception ex) {return null;}
    
    return null;
  }

  /**
   * Lets optional text be written as an empty cell instead of null.
   */
  protected String nonull(String value)
  {
         if(value==null) return "";
    else return value;
  }

}
