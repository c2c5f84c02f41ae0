/*
 * Wraps a CallbackObject so every progress call is forwarded inside a try/catch that only logs
 * failures through ExceptionHandlerServer, letting processing go on when the callback breaks. With
 * a null callback most calls do nothing, and the getters return -1 (or false for cancellation).
 * Start is lazy: setMessage, setCancelledMessage and endProcess call startProcess first, which
 * registers the callback with a CallbackManager (the given one or the application bean) and marks
 * the process started. Messages held in the queue are flushed before the next message, each
 * message can also be written to an optional FileWriter that endProcess closes, and failed bar
 * increments are counted and replayed on the next bar call.
 */
package obvatia.util;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.ICallbackManager;
import obvatia.exceptions.ExceptionHandlerServer;

import java.io.FileWriter;
import java.util.ArrayList;

/**
 *
 * Classe Proxy que censisce tutte le chiamate al processListener per evitare
 * che se un errore avviene dal callback venga bloccata l'elaborazione
 */
public class ProxyCallbackProgressListener
{
    /**
     * Target of every forwarded call; null turns this proxy into a no-op.
     */
    protected CallbackObject pl = null;
	private boolean processStarted = false;
	private boolean processEnded = false;
	/**
	 * Queue of messages received while the process is not started; flushed in order before the
	 * next message.
	 */
	private ArrayList<String> messages = new ArrayList<>();
    /**
     * Count of incrementBar calls that threw; replayed as one pl.incrementBar(count) on the next
     * successful bar call.
     */
    private int notIncrementedProgress = 0;
	/**
	 * Optional mirror of messages, closed by endProcess.
	 */
	private FileWriter fw ;
    private ICallbackManager callbackManager ;
	
	public ProxyCallbackProgressListener(){
        this(null,null,null);
    }
	
	public ProxyCallbackProgressListener(CallbackObject pl){
        this(pl,null,null);
    }
	
    public ProxyCallbackProgressListener(CallbackObject pl, FileWriter fw, ICallbackManager callbackManager){
		this.pl = pl;
		this.fw = fw;
        this.callbackManager = callbackManager;
    }
	
	public void setFileWriter(FileWriter fw){
		this.fw = fw;
	}
	
	/**
	 * processStarted becomes true only if registration and pl.startProcess both succeed; on
	 * failure it stays false so later calls try again.
	 */
	public void startProcess()
	{
		if(pl==null)
		{
			return;
		}
		try {
            // Without an injected manager the CallbackManager bean is looked up through Main.
            if(callbackManager == null){
                Main.getBean(CallbackManager.class).addCallbackObject(pl);
            }else{
                callbackManager.addCallbackObject(pl);    
            }
			pl.startProcess();
			processStarted=true;
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}
	
	public void setErrorMessage(String msg)
	{
		setMessage("~"+msg);
	}
	
	public void setWarningMessage(String msg)
	{
		setMessage("^"+msg);
	}	
	
	public void setMessage(String msg)
	{
		if(msg==null || msg.isEmpty())
		{
			return;
		}
		 
		// A leading '~' marks an error and '^' a warning, as set by setErrorMessage and
		// setWarningMessage.
		boolean isFirstErrorOrWarning = msg.charAt(0)=='~' || msg.charAt(0)=='^';
		
		// The date-time goes after the marker, so "~Disk full" becomes "~<current date-time> Disk
		// full"; the file copy drops the marker.
		msg = (isFirstErrorOrWarning ? msg.charAt(0) : "") + ABSStringUtils.getCurrentDateTimeToString() + " " + (isFirstErrorOrWarning ? msg.substring(1) : msg);
		
		if (pl == null) return;
		// If this start fails, processStarted is still false and the message is queued below
		// instead of sent.
		if (!processStarted) startProcess();
		try {
			if (processStarted) {
				if (messages.isEmpty() == false) pl.addListOfMessages(messages);
				messages.clear();

				pl.setMessage(msg);
				if (fw != null) {
					// Lines end with CRLF whatever the platform.
					if (isFirstErrorOrWarning) fw.write(msg.substring(1) + "\r\n"); else fw.write(msg + "\r\n");
				}
			}else
			{
				messages.add(msg);
			}
		}catch(Exception ioe)
		{
			ExceptionHandlerServer.handleWithLogOnly(ioe, "");
        }
	}	

    public void setCancelledMessage(String msg)
    {
        if(pl == null)
        {
            return;
        }
        if (!processStarted) startProcess();
        try {
        	if (processStarted) {
        		if (messages.isEmpty() == false) pl.addListOfMessages(messages);
        		messages.clear();

        		pl.setCancelledMessage(msg);
        		if (fw != null) {
        			fw.write(msg + "\r\n");
        		}
        	}else
			{
				messages.add(msg);
			}
        }catch(Exception ioe){
			ExceptionHandlerServer.handleWithLogOnly(ioe, "");
        }
    }    
	
	/**
	 * Not supported on the proxy; it always throws.
	 */
	public void addListOfMessages(ArrayList msgs)
	{
		throw new UnsupportedOperationException("addListOfMessages is dummy !!!!");
	}
	
	public void endProcess(Session session)
	{
		if(pl==null)
		{
			return;
		}
		// it is not necessary call endProcess if we are in logout phase
		if (session != null && session.isLogout())
		{
			return;
		}
		// in case of forgotten to start process we will still start it with this stratagem to avoid code errors
		// in case of not started process BTW we are here to close the endProcess
		if(processStarted==false)
		{
			startProcess();
		}
		// The inner finally closes the writer even when pl.endProcess throws; processEnded is set
		// only when both steps succeed.
		try{
			try{
				pl.endProcess();
			}finally{
				if(fw!=null)
				{
					fw.close();
				}
			}
			processEnded=true;
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}
		
	public void setNoOfUnitsBar(int noOfUnitsBar)
	{
		if (pl == null) return;
		try{
			pl.setNoOfUnitsBar(noOfUnitsBar);
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}
	
	public void incrementBar()
	{
		if(pl==null)
		{
			return;
		}
		try{
            // Replays increments lost to earlier failures before the new step, so the bar catches
            // up.
            if(notIncrementedProgress!=0){
               	pl.incrementBar(notIncrementedProgress);
                notIncrementedProgress = 0;
            }
            pl.incrementBar();
		}catch(Exception re)
		{
            // Counted only when the call throws, so a failed replay adds one more to the pending
            // count without losing it.
            notIncrementedProgress++;
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}
	
	public void setNoOfSubunitsBar(int noOfSubUnitsBar)
	{
		if(pl==null)
		{
			return;
		}		
		try{
            if(notIncrementedProgress!=0){
               	pl.incrementBar(notIncrementedProgress);
                notIncrementedProgress = 0;
            }
			pl.setNoOfSubunitsBar(noOfSubUnitsBar);
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}	
	
	public void incrementSubUnitsBar()
	{
		if(pl==null)
		{
			return;
		}		
		try{
            if(notIncrementedProgress!=0){
               	pl.incrementBar(notIncrementedProgress);
                notIncrementedProgress = 0;
            }
			pl.incrementSubUnitsBar();
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}	
	
	public void incrementSubUnitsBar(int val)
	{
		if(pl==null)
		{
			return;
		}		
		try{
            if(notIncrementedProgress!=0){
               	pl.incrementBar(notIncrementedProgress);
                notIncrementedProgress = 0;
            }
			pl.incrementSubUnitsBar(val);
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}	

	/**
	 * Always throws; only the no-argument incrementBar is supported.
	 */
	public void incrementBar(int val)
	{
		throw new UnsupportedOperationException("incrementBar(int) is dummy !!!!");
	}
	
	public void addProcessedObject(Object obj)
	{
		if(pl==null)
		{
			return;
		}		
		try{
			pl.addProcessedObject(obj);
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
		}
	}
						
	public boolean isProcessCancelled()
	{
		if(pl==null)
		{
			return false;
		}
		try
		{
			return pl.isProcessCancelled();
		}catch(Exception re)
		{
			ExceptionHandlerServer.handleWithLogOnly(re, "");
			// A failing callback reports cancelled, so callers polling this stop their work.
			return true;
		}
	}
	
    /**
     * Marks the process started without registering or calling pl.startProcess, so later messages
     * are sent straight to pl.
     */
    public void setProcessAlreadyStarted(){
        processStarted = true;
    }
    
    public int getCurrentNoOfSubunitsBar()
    {
        if(pl==null)
		{
			return -1;
		}
        try{
            return pl.getCurrentNoOfSubunitsBar();
        }catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return -1;
        }
    }
    
    public int getCurrentNoOfUnitsBar()
    {
        if(pl==null)
        {
            return -1;
        }    
        try{
            return pl.getCurrentNoOfUnitsBar();
        }catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return -1;
        }
    }
    
    public void setCurrentNoOfUnitsBar(int noOfUnitsBar){
        if(pl==null)
        {
            return;
        }
        try{
            pl.setCurrentNoOfUnitsBar(noOfUnitsBar);
        }catch(Exception re)
        {
            ExceptionHandlerServer.handleWithLogOnly(re, "");
        }
    }
    
    public int getNoOfSubunitsBar(){
        if(pl==null)
		{
			return -1;
		}
        try{
            return pl.getNoOfSubunitsBar();
        }catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return -1;
        }
    }
    
    public int getNoOfUnitsBar()
    {
        if(pl==null)
        {
            return -1;
        }
        try{
            return pl.getNoOfUnitsBar();
        }catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return -1;
        }
    }
    
    public boolean isProcessEnded() {
        return processEnded;
    }

    public boolean isProcessStarted() {
        return processStarted;
    }
}
