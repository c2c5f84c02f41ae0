package obvatia.bl.applicationaccess;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;

/**
 * Carries the context of one scheduled process log run: naming, destination, and the fields stored
 * on the job log record.
 */
public class ContextScheduleProcessLog {
    
    private String processName;                //PackingRouteReservation or other.
    private String timestamp;                  //the timestamp used on ABSSYNCHLOG
    private String processType;                //PL
    private int logStyle;
    /**
     * Not set by the full constructor; stays 0 until setABSLogProcessJobID is called.
     */
    private long absLogProcessJobID;           //the ID for the ABSLOGPROCESSJOB entry
    /**
     * Not set by the full constructor; stays 0 until setSettingLogDestination is called.
     */
    private int settingLogDestination;         //0,1,2 as for ABSSYNCHLOG (System).
    
     //----------- for the logfilename and the AbsLogProcessJob record -----------------
    private String folder;                   //client or server ("DefectService" for test emails) (ABSSYNCHLOG.PROCESSFOLDER)
    private Session session;                 //if not null THE USER NAME goes in the filename (ABSSYNCHLOG.EMPLOYEECODE or AbsLogProcessJob record.
    private Plant plant;
    private String calledFromDialog;         //Dialog that started this automatic log, used to filter in explorer.
    private boolean createAbsJobLog;         //if this is to be an create abs job log file, in AbsJobAutoCreateThread process.
    private String mobileDeviceCode;         //If mobile log, mobileDevice is reported here
    
   
    
    /**
     * Leaves every field at its default, so the setters must fill what the log needs.
     */
    public ContextScheduleProcessLog(){}
    
    /**
     * The md argument is stored as mobileDeviceCode and createAbsJob as createAbsJobLog.
     */
    public ContextScheduleProcessLog(String processName, String timestamp, String processType, int
        logStyle, String folder, Session session, Plant plant, String calledFromDialog, 
        boolean createAbsJob, String md) {
        
        this.processName = processName;
        this.timestamp = timestamp;
        this.processType = processType;
        this.logStyle = logStyle;
        this.folder = folder;
        this.session = session;
        this.plant = plant;
        this.calledFromDialog = calledFromDialog;
        this.createAbsJobLog = createAbsJob;
        this.mobileDeviceCode = md;
    }
    
    public void setProcessName(String procName){
        this.processName = procName;
    }
    
    public String getProcessName(){
        return this.processName;
    }
    
    public void setTimestamp(String timestamp){  //null is allowed.
        this.timestamp = timestamp;
    }
    
    public String getTimestamp(){
        return timestamp;
    }
    
    public void setProcessType(String procType){
        this.processType = procType;
    }
    
    public String getProcessType(){
        return this.processType;
    }
    
    public void setLogStyle(int logStyle){
        this.logStyle = logStyle;
    }
    
    public int getLogStyle(){
        return this.logStyle;
    }
    
    public void setABSLogProcessJobID(long absLogProcessJobID){
        this.absLogProcessJobID = absLogProcessJobID;
    }
    
    public long getABSLogProcessJobID(){
        return this.absLogProcessJobID;
    }
    
    public void setSettingLogDestination(int settingLogDestination){
        this.settingLogDestination = settingLogDestination;
    }
    
    public int getSettingLogDestination(){
        return this.settingLogDestination;
    }
    
    public void setFolder(String folder){
        this.folder = folder;
    }
    
    public String getFolder(){
        return this.folder;
    }
    
    public void setSession(Session session){  //can be null.
        this.session = session;
    }
    
    public Session getSession(){
        return this.session;
    }
    
    public void setPlant(Plant plant){  //can be null
        this.plant = plant;
    }
    
    public Plant getPlant(){
        return this.plant;
    }
    
    public void setCalledFromDialog(String calledFromDialog){
        this.calledFromDialog = calledFromDialog;
    }
    
    public String getCalledFromDialog(){
        return this.calledFromDialog;
    }
    
    /**
     * There is no setter for this flag, so only the full constructor can turn it on.
     */
    public boolean useCreateAbsJob(){
        return this.createAbsJobLog;
    }
    
    public void setMobileDeviceCode(String mobileDevice){
        this.mobileDeviceCode = mobileDevice;
    }
    
    public String  getMobileDeviceCode(){
        return this.mobileDeviceCode;
    }
}
