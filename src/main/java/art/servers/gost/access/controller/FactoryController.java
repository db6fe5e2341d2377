/*
 * Creates and starts one controller per access-enforcement device, choosing the controller class
 * from the device information's type and, for two types, its installation. Each new controller is
 * added to Shared.lcontroller and started, and all of them share the Shared.databaseDetections2
 * pool. Other device classes, unknown types, and Quercus speed or Lector vision devices outside
 * Oviedo produce no controller, so null is returned. Any exception is traced; the result is then
 * null unless the controller had already been assigned.
 */
package art.servers.gost.access.controller;

import art.library.model.devices.Device;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.servers.controller.ControllerDevice;
import art.servers.gost.access.Shared;

/***
 * This is a Factory Controller class. Create ControllerDevice objects
 */

public class FactoryController extends art.servers.controller.FactoryController
{  
    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    /*** METHODS                                                                                                   ***/
    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    /* Constructor */
    public FactoryController()
    {
        // Set name
        this.setName("Factory Controller");
    }
    
    /**
     * This method is used for create new Controller
     * 
     * @param device    Device for create controller
     * @return 
     */ 
    public ControllerDevice addController(Device device)
    {
        // Initialize variables
        ControllerDevice controller = null;
        
        // Type and installation are compared ignoring case, so 'zpr' matches as 'ZPR' does. A null
        // type throws inside this try, and null is returned.
        try
        {   
            // Check devices
            if (device instanceof AccessEnforcement)
            {                
                // Cast
                AccessEnforcement access = (AccessEnforcement)device;

                // Version Quercus speed
                if (access.getDeviceInformation().type.equalsIgnoreCase("Quercus speed") == true)
                {
                    // Oviedo
                    if (access.getDeviceInformation().installation.equalsIgnoreCase("Oviedo") == true) 
                    {
                        // Start controller
                        controller = new Controller_ACCESS_QuercusSpeed_Oviedo(access, Shared.databaseDetections2);                        
                        // The controller is registered in the shared list before start. If start
                        // throws, it stays listed, and the traced exception still returns it.
                        Shared.lcontroller.add(controller);  
                        controller.start();
                    }   
                }
                // Version Lector vision
                else if (access.getDeviceInformation().type.equalsIgnoreCase("Lector vision") == true)
                {
                     // Oviedo
                    if (access.getDeviceInformation().installation.equalsIgnoreCase("Oviedo") == true) 
                    {
                        // Start controller
                        controller = new Controller_ACCESS_LectorVision_Oviedo(access,Shared.databaseDetections2);                       
                        Shared.lcontroller.add(controller); 
                        controller.start();
                    }                
                }
                // Version Neural
                else if (access.getDeviceInformation().type.equalsIgnoreCase("Neural") == true)
                {
                    // Start controller
                    controller = new Controller_ACCESS_Neural(access,Shared.databaseDetections2);                    
                    Shared.lcontroller.add(controller);     
                    controller.start();
                } 
                // Version Kielce
                else if (access.getDeviceInformation().type.equalsIgnoreCase("Neural-Kielce") == true)
                {
                    // Start controller
                    controller = new Controller_ACCESS_Neural_Kielce(access,Shared.databaseDetections2);                    
                    Shared.lcontroller.add(controller);     
                    controller.start();
                } 
                // Version VPV
                else if (access.getDeviceInformation().type.equalsIgnoreCase("VPV") == true)
                {
                    // Start controller
                    controller = new Controller_ACCESS_VPV(access,Shared.databaseDetections2);                    
                    Shared.lcontroller.add(controller);     
                    controller.start();
                }
                // Version ZPR
                else if (access.getDeviceInformation().type.equalsIgnoreCase("ZPR") == true)
                {
                    // Start controller
                    controller = new Controller_ACCESS_Neural_ZPR(access,Shared.databaseDetections2);                    
                    Shared.lcontroller.add(controller);     
                    // The ZPR type is served by Controller_ACCESS_Neural_ZPR, which is a different
                    // class from Controller_Detections_ZPR.
                    controller.start();
                }
            }
        }
        catch(Exception e)
        {
            Shared.traceError(getName(), Shared.getMessage("Add controller"), e);
        }
        
        // Return
        return controller;
    }
    
    
    /**
     * Empty override: it neither calls the superclass nor removes the controller from
     * Shared.lcontroller.
     */
    @Override
    public void removeController(ControllerDevice controller)
    {

    }
}
