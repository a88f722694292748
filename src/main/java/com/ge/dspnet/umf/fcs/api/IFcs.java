/*
 * Holds the component's service PID and fixed folder and file names as constants for code that
 * uses or implements this interface.
 */
package com.ge.dspnet.umf.fcs.api;

public interface IFcs {
    
    /**
     * The unique PID of this component.
     */
    public String SERVICE_PID = "com.ge.dspnet.umf.fcs";
    public String META_TEMPLATES_FOLDER = "metatemplates";
    public String INCLUDE_MAP_FILE_NAME = "includemap.js";
    public String TEMPLATES_FOLDER = "templates";
    public String REGISTRATION_FOLDER = "registration";
    public String TEMPLATE_FILE_LIST = ".templates";
}
