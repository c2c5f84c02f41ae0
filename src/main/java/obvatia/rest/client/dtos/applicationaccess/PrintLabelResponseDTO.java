/*
 * Carries the result of a label print request as one queue ID and three independent flags, each
 * set through a plain setter and read back unchanged. It is Serializable with no declared version
 * ID, so the JVM derives one from the class shape, and adding, removing or retyping a field stops
 * older serialized copies from being read.
 */
package obvatia.rest.client.dtos.applicationaccess;

import java.io.Serializable;

public class PrintLabelResponseDTO
    implements Serializable
{
    private long printQueueID;
    private boolean labelPrinterDefined;
    private boolean labelPrintedByServer;
    private boolean labelProcessed;
    
    /**
     * Leaves printQueueID at 0 and all three flags false until the setters run.
     */
    public PrintLabelResponseDTO()
    {
        
    }

    public long getPrintQueueID()
    {
        return printQueueID;
    }

    public void setPrintQueueID(long printQueueID)
    {
        this.printQueueID = printQueueID;
    }

    public boolean isLabelPrinterDefined()
    {
        return labelPrinterDefined;
    }

    public void setLabelPrinterDefined(boolean labelPrinterDefined)
    {
        this.labelPrinterDefined = labelPrinterDefined;
    }

    public boolean isLabelPrintedByServer()
    {
        return labelPrintedByServer;
    }

    public void setLabelPrintedByServer(boolean labelPrintedByServer)
    {
        this.labelPrintedByServer = labelPrintedByServer;
    }

    public boolean isLabelProcessed()
    {
        return labelProcessed;
    }

    public void setLabelProcessed(boolean labelProcessed)
    {
        this.labelProcessed = labelProcessed;
    }
}
