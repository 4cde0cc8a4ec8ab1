/*
 * Provides a non-modal Find/Replace window over a given JTextComponent. It offers find and replace
 * fields, a "from current position" option, and four buttons whose clicks all go to
 * actionPerformed. Between clicks the start index of the last match is kept in
 * lastFoundOccurrence. A value of -1 means no search is in progress, so the next search starts at
 * the caret or at 0; any other value makes the next search start one character after it.
 * setVisible resets that index on every show or hide, and a replacement is made only on a
 * selection equal to the find text.
 */
package jldr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

//find-replace non modale su JTextComponent
public class FindReplaceFrame extends JFrame implements ActionListener
{

	private static final long serialVersionUID = -7567679272400476971L;

	private JTextComponent textComponent;
	
	/**
	 * Start index of the last match in the text, or -1; setVisible sets it before the first click
	 * can happen.
	 */
	private int lastFoundOccurrence;

	private JTextField findTextField;
	
	private JTextField replaceTextField;
	
	private JButton findButton;
	
	private JButton replaceFindButton;
	
	private JButton replaceButton;
	
	private JButton replaceAllButton;
	
	private JCheckBox fromCaretCheckBox;

	public FindReplaceFrame(JTextComponent textComponent)
	{
		// disegno il pannello con la form per la definizione dei parametri
		super("Find/Replace");
		
		this.textComponent=textComponent;
		
		// GridBagLayout.setConstraints stores a copy, so one constraints object serves every
		// component; each field is set again before each call so that no value carries over from
		// the previous component.
		GridBagConstraints constraints=new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		GridBagLayout fieldsLayout = new GridBagLayout();
		
		this.setLayout(layout);
		
		JPanel fieldsPanel=new JPanel(fieldsLayout);
		
		JLabel l=new JLabel("Text to find:");
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weightx = 0;
		constraints.weighty = 1;
		fieldsLayout.setConstraints(l,constraints);
		fieldsPanel.add(l);
		findTextField=new JTextField(40);
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		fieldsLayout.setConstraints(findTextField,constraints);
		fieldsPanel.add(findTextField);

		l=new JLabel("Replace with:");
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weightx = 0;
		constraints.weighty = 1;
		fieldsLayout.setConstraints(l,constraints);
		fieldsPanel.add(l);
		
		replaceTextField=new JTextField(40);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		fieldsLayout.setConstraints(replaceTextField,constraints);
		fieldsPanel.add(replaceTextField);
		
		JPanel buttonsPanel = new JPanel(new GridLayout(2, 2, 10, 10));
		
		findButton = new JButton("Find");
		findButton.addActionListener(this);
		buttonsPanel.add(findButton);

		replaceFindButton = new JButton("Replace/Find");
		replaceFindButton.addActionListener(this);
		buttonsPanel.add(replaceFindButton);
		
		replaceButton = new JButton("Replace");
		replaceButton.addActionListener(this);
		buttonsPanel.add(replaceButton);

		replaceAllButton = new JButton("Replace All");
		replaceAllButton.addActionListener(this);
		buttonsPanel.add(replaceAllButton);
		
		JPanel optionsPanel = new JPanel(new GridLayout(1, 1, 10, 10));
		optionsPanel.setBorder(new TitledBorder(new EtchedBorder(), "Options"));
		fromCaretCheckBox = new JCheckBox("Search from current position");
		optionsPanel.add(fromCaretCheckBox);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		layout.setConstraints(fieldsPanel,constraints);
		this.add(fieldsPanel);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		layout.setConstraints(optionsPanel,constraints);
		this.add(optionsPanel);
		
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		layout.setConstraints(buttonsPanel,constraints);
		this.add(buttonsPanel);

		// faccio vedere il pannello
		this.validate();
		// Makes the frame half again as tall as its preferred size, e.g. 200 pixels become 300,
		// with the width unchanged.
		this.setSize(this.getPreferredSize().width, this.getPreferredSize().height * 3 / 2);
		
		// Closing only hides the frame, so the same window and its fields are reused when it is
		// shown again.
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		// Calls the overridden setVisible, which reads textComponent and findTextField, so this
		// call must stay after both are set.
		this.setVisible(true);
		
	}
	
	public void actionPerformed(ActionEvent e)
	{
		int beginPosition,index;
		
		// The whole text is read here and read again after each replacement, because the indexes
		// from indexOf must match the current content.
		String textString=textComponent.getText();
		String findString=findTextField.getText();
		String replaceString=replaceTextField.getText();
		
		// With an empty find field, every button does nothing.
		if (findString.length()<1)
			return; 
			
		// determino la posizione di partenza
		if (lastFoundOccurrence<0)
		{
			// ricerca iniziale
			if (fromCaretCheckBox.isSelected())
				beginPosition=textComponent.getCaretPosition();
			else
				beginPosition=0;
		}
		else
		{
			// ripresa di una ricerca precedente
			beginPosition=lastFoundOccurrence+1;
		}

		// Replacing needs the selection to equal the find text, as a previous Find leaves it;
		// otherwise Replace does nothing and Replace/Find only searches. beginPosition was fixed
		// before the replacement, so the next search starts one past the old match in the changed
		// text.
		if ((e.getSource()==replaceFindButton || e.getSource()==replaceButton) && 
			(findString.equals(textComponent.getSelectedText())))
		{
			// replace solo se c'e' una selezione corrispondente all'occorrenza precedente
			textComponent.replaceSelection(replaceString);
			
			textString=textComponent.getText();
		}

		// Find and Replace/Find select the next match and record its index; the Replace button
		// alone never searches.
		if (e.getSource()==findButton || e.getSource()==replaceFindButton)
		{
			// find
			index=textString.indexOf(findString, beginPosition); 
			if (index>=0)
			{
				// trovata occorrenza
				textComponent.setSelectionStart(index);
				textComponent.setSelectionEnd(index+findString.length());
				lastFoundOccurrence=index;
			}
			else
			{
				// non trovata
				// posso riprendere la ricerca dall'inizio?
				if (beginPosition>0)
				{
					// Wrapping is offered only if the search did not start at 0, since a search
					// from 0 already covered the whole text; the restarted search runs from index
					// 0 to the end.
					if (JOptionPane.showConfirmDialog(this, "End of text reached, start from beginning?",
							"Message", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
					{
						index=textString.indexOf(findString);
						if (index>=0)
						{
							// trovata occorrenza
							textComponent.setSelectionStart(index);
							textComponent.setSelectionEnd(index+findString.length());
							lastFoundOccurrence=index;
						}
						else
						{
							// non trovata
							JOptionPane.showMessageDialog(this, "No more occurrences", 
									"Search result", JOptionPane.INFORMATION_MESSAGE);
							lastFoundOccurrence=-1;
						}
					}
					else
					{
						JOptionPane.showMessageDialog(this, "No more occurrences", 
								"Search result", JOptionPane.INFORMATION_MESSAGE);
						lastFoundOccurrence=-1;
					}
				}
				else
				{
					JOptionPane.showMessageDialog(this, "No more occurrences", 
							"Search result", JOptionPane.INFORMATION_MESSAGE);
					// -1 ends the current search, so the next click starts afresh from the caret
					// or from 0.
					lastFoundOccurrence=-1;
				}
			}
		}
		
		// Loops until no match is left or the user declines wrapping. Each pass searches on from
		// the end of the text just inserted; after wrapping, the search stops where it began,
		// which lies tailLength characters before the end of the text.
		if (e.getSource()==replaceAllButton)
		{
			// replace all
			int searchPosition=beginPosition, tailLength=0;
			// Runs until a branch sets lastFoundOccurrence to -1, which every no-match path does.
			do
			{
				index=textString.indexOf(findString, searchPosition); 
				// Before wrapping, tailLength is 0, so the upper bound only excludes indexes past
				// the end.
				if (index>=0 && index<textString.length()-tailLength)
				{
					// trovata occorrenza
					textComponent.setSelectionStart(index);
					textComponent.setSelectionEnd(index+findString.length());

					textComponent.replaceSelection(replaceString);
					
					textString=textComponent.getText();
					
					lastFoundOccurrence=index;
					// Resumes after the inserted text so that a replacement containing the find
					// text is not matched again, e.g. replacing "a" with "ab" at index 5 resumes
					// at 7.
					searchPosition=index+replaceString.length();
				}
				else
				{
					// non trovata
					// posso riprendere la ricerca dall'inizio?
					if (beginPosition>0)
					{
						if (JOptionPane.showConfirmDialog(this, "End of text reached, start from beginning?",
								"Message", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
						{
							// The text from the start position to the end is already done. Its
							// length is kept instead of its index, because replacements before it
							// shift it. E.g. with length 100 and start 40, tailLength is 60, so
							// matches count only below length-60, which follows the old start as
							// the text grows or shrinks.
							tailLength=textString.length()-beginPosition;
							// With beginPosition at 0, reaching the end a second time shows the
							// message without asking again, which ends the loop.
							beginPosition=0;

							index=textString.indexOf(findString);
							if (index>=0 && index<textString.length()-tailLength)
							{
								// trovata occorrenza
								textComponent.setSelectionStart(index);
								textComponent.setSelectionEnd(index+findString.length());
								textComponent.replaceSelection(replaceString);
								textString=textComponent.getText();
								lastFoundOccurrence=index;
								searchPosition=index+replaceString.length();
							}
							else
							{
								// non trovata
								JOptionPane.showMessageDialog(this, "No more occurrences", 
										"Search result", JOptionPane.INFORMATION_MESSAGE);
								lastFoundOccurrence=-1;
							}
						}
						else
						{
							JOptionPane.showMessageDialog(this, "No more occurrences", 
									"Search result", JOptionPane.INFORMATION_MESSAGE);
							lastFoundOccurrence=-1;
						}
					}
					else
					{
						JOptionPane.showMessageDialog(this, "No more occurrences", 
								"Search result", JOptionPane.INFORMATION_MESSAGE);
						lastFoundOccurrence=-1;
					}
				}
			} 
			while(lastFoundOccurrence>=0);
		}
	}
	
	@Override
	public void setVisible(boolean b)
	{
		// Reset on every show or hide, so reopening the window starts a fresh search.
		lastFoundOccurrence=-1;
		
		super.setVisible(b);
		
		// On showing, the find field is filled with the text's current selection and receives
		// focus.
		if (b)
		{
			// selezionano nel testo un'occorrenza del testo da cercare, inizializzo la text area
			findTextField.setText(textComponent.getSelectedText());
			findTextField.requestFocus();
		}
	}
	
}
