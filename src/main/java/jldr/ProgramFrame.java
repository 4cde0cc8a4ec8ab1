/*
 * Window that loads object code onto a board over UDP and starts it running. setObjectCode frames
 * the code with a checksum and length header in the shared buffer. Pressing ok then runs a fixed
 * command sequence through one CommUDP instance: stop the ladder, erase two flash sectors, write
 * the buffer page by page, and start the ladder again. The sequence stops at the first command
 * that fails, and the status label names that step.
 */
package jldr;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.BoardParametersPanel;
import garmeto.misc.DDS208;

public class ProgramFrame extends JFrame implements ActionListener
{
    private static final long serialVersionUID = -2601106743456933886L;
    private BoardParametersPanel boardParametersPanel;
    private JLabel statusLabel;
    private JButton okButton, cancelButton;
    /**
     * Four header bytes followed by the object code; it is written to flash from its offset 0 at
     * the first ladder sector start.
     */
    private byte[] buffer;
    private CommUDP comm = new CommUDP();

    public ProgramFrame(byte[] objectCode)
    {
        super("Program (UDP)...");
        okButton = new JButton("ok");
        okButton.addActionListener(this);
        cancelButton = new JButton("cancel");
        cancelButton.addActionListener(this);
        statusLabel = new JLabel("set board parameters");

        boardParametersPanel = new BoardParametersPanel(false, false, false);
        JPanel buttonsPanel = new JPanel(new GridLayout(1, 3));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(statusLabel);
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(boardParametersPanel, BorderLayout.CENTER);
        cp.add(buttonsPanel, BorderLayout.SOUTH);

        // Must run after statusLabel is created, because it sets the label text.
        setObjectCode(objectCode);

        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // Height is one and a half times the preferred height, giving the parameters panel extra
        // room.
        setSize(getPreferredSize().width, 3*getPreferredSize().height/2);
        setVisible(true);
    }

    /**
     * Checksum is the sum of the unsigned byte values, kept to its low 16 bits; the length is also
     * truncated to 16 bits. Both are stored high byte first. Example: code {0x01, 0xFF} gives
     * checksum 1+255=256, so the header is 01 00 00 02.
     */
    public void setObjectCode(byte[] objectCode)
    {
        // 4-byte header: 16-bit checksum, then 16-bit code length
        buffer = new byte[objectCode.length + 4];
        int checkSum = 0;
        for (int i = 0;  i < objectCode.length;  ++i)
        {
            buffer[i+4] = objectCode[i];
            checkSum += objectCode[i];
            // Java bytes are signed, so adding 256 turns -1 back into 255.
            if (objectCode[i] < 0)
                checkSum += 256; 
        }
        buffer[0] = (byte)((checkSum >> 8)&255);
        buffer[1] = (byte)((checkSum)&255);
        buffer[2] = (byte)((objectCode.length >> 8)&255);
        buffer[3] = (byte)((objectCode.length)&255);

        statusLabel.setText("Ready");
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == okButton)
        {
            InetAddress remoteHost = boardParametersPanel.getBoardIP();
            int remotePort = boardParametersPanel.getBoardPort();

            statusLabel.setText("Stopping Ladder...");
            // Every step checks the boolean result and returns early. If a step after this one
            // fails, the ladder is left stopped.
            if (!comm.sendCommand(CommProtocol.stopLadder(), remoteHost, remotePort, CommUDP.WAIT_COMMAND_TIMEOUT))
            {
                statusLabel.setText("Error stopping ladder!");
                return;
            }

            // Erase and write progress goes only to the console, so the label keeps showing
            // "Stopping Ladder..." until the run step or an error.
            System.out.println("Erasing 1st ladder sector...");
            if (!comm.sendCommand(CommProtocol.eraseFlash(DDS208.FIRST_LADDER_SECTOR_START), remoteHost, remotePort, CommUDP.WAIT_COMMAND_TIMEOUT))
            {
                statusLabel.setText("Error erasing 1st ladder sector!");
                return;
            }
         
            System.out.println("Erasing 2nd ladder sector...");
            if (!comm.sendCommand(CommProtocol.eraseFlash(DDS208.SECOND_LADDER_SECTOR_START), remoteHost, remotePort, CommUDP.WAIT_COMMAND_TIMEOUT))
            {
                statusLabel.setText("Error erasing 2nd ladder sector!");
                return;
            }
         
            // Each pass sends FLASH_PAGE_DIM bytes from buffer offset i to the same offset past
            // the first sector start. The number of passes is buffer.length divided by the page
            // size, rounded up.
            for (int i = 0;  i < buffer.length;  i += DDS208.FLASH_PAGE_DIM)
            {
                System.out.println("writing..." + i);
                if (!comm.sendCommand(CommProtocol.writeFlash(DDS208.FIRST_LADDER_SECTOR_START + i, buffer, i, DDS208.FLASH_PAGE_DIM), remoteHost, remotePort, CommUDP.WAIT_COMMAND_TIMEOUT))
                {
                    statusLabel.setText("Error writing!");
                    return;
                }
            }

            statusLabel.setText("Running Ladder...");
            if (!comm.sendCommand(CommProtocol.startLadder(), remoteHost, remotePort, CommUDP.WAIT_COMMAND_TIMEOUT))
            {
                statusLabel.setText("Error running ladder!");
                return;
            }

            statusLabel.setText("Done!");

        }
        else if (event.getSource() == cancelButton)
        {
            // Cancel only hides the frame, as closing it does, so it can be shown again with its
            // state intact.
            setVisible(false);
        }
    }

    /**
     * Passes the chosen local interface to the shared CommUDP instance used for all commands.
     */
    public void setNetworkInterfaceAddress(InetAddress interfaceAddress)
    {
        comm.setNetworkInterfaceAddress(interfaceAddress);
    }

}
