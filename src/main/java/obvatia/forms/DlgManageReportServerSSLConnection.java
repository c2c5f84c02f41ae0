/*
 * Modal dialog with one checkbox that turns the report server's SSL connection on or off. The
 * caller passes the current setting, the constructor blocks while the dialog is shown, and
 * afterwards the caller reads the choice from isReportServerSSLConnection. OK closes the dialog
 * and keeps the checkbox state, while Cancel first puts back the value that was passed in.
 */
package obvatia.forms;

import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DlgManageReportServerSSLConnection extends JDialog 
{
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");
	private JCheckBox cbEnableSSLConnection;
	/**
	 * Kept so Cancel can put back the value passed to the constructor.
	 */
	private boolean initialSSLEnabled;
	
	public DlgManageReportServerSSLConnection(JDialog parent, boolean isSSLEnabled) 
	{
		super(parent, true);
		
		// Must run before setSelected, since it creates the checkbox.
		jbInit();
		
		cbEnableSSLConnection.setSelected(isSSLEnabled);
		initialSSLEnabled = isSSLEnabled;
		
		pack();
		centerDialog();
		setTitle(res.getString("reportServerSSLConnectionTitle"));
		// The dialog is modal, so this call returns only after OK, Cancel or closing disposes it.
		setVisible(true);
	}
	
	private void jbInit() 
	{
		Container contentPane = getContentPane();
		setSize(new Dimension(300, 400));
		
		JPanel panel = new JPanel(new BorderLayout());
		JPanel panelButtons = new JPanel(new GridLayout(1, 3, 3, 3));
	
		contentPane.add(panel);
		
		cbEnableSSLConnection = new JCheckBox(res.getString("reportServerSSLConnectionCheckbox"));
		
        JButton btnOk = new JButton(res.getString("btnOK"));
        btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
        btnOk.setToolTipText(res.getString("okTooltip"));
        btnOk.addActionListener(e -> actionOkPressed());
		
        JButton btnCancel = new JButton(res.getString("btnCancel"));
        btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
        btnCancel.setToolTipText(res.getString("cancelTooltip"));
        // Cancel restores the initial checkbox state before disposing, so the caller reads the
        // original value.
        btnCancel.addActionListener(e -> {
            cbEnableSSLConnection.setSelected(initialSSLEnabled);
            dispose();
        });
        
        JPanel jpanel = new JPanel(new GridLayout(1,1,3,3));
        jpanel.add(cbEnableSSLConnection);

        // With rows fixed at 1, GridLayout ignores the column count of 3 and gives the four
        // components four equal cells, with the glue acting as empty outer cells.
        panelButtons.add(Box.createHorizontalGlue());
        panelButtons.add(btnOk);
        panelButtons.add(btnCancel);
        panelButtons.add(Box.createHorizontalGlue());
        
        
        contentPane.add(new JLabel(" "), BorderLayout.WEST);
        contentPane.add(jpanel, BorderLayout.CENTER);
        contentPane.add(new JLabel(" "), BorderLayout.EAST);
        contentPane.add(panelButtons, BorderLayout.SOUTH);
		
        pack();
        setResizable(false);
        toFront();
	}
	
	public void actionOkPressed() {
		dispose();
	}
	
    /**
     * Clamps the size to the screen before centering, so a 300 by 120 dialog on a 1920 by 1080
     * screen is placed at 810, 480.
     */
    protected void centerDialog() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();

        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }
	
    /**
     * Reads the checkbox after the dialog is disposed, which leaves its selected state unchanged.
     */
    public boolean isReportServerSSLConnection()
	{
		return cbEnableSSLConnection.isSelected();
	}
}
