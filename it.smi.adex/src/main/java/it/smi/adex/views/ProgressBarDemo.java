package it.smi.adex.views;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This panel contains a progress bar, a text area listing the processed
 * elements and an OK button that hides the frame.
 *
 */
public class ProgressBarDemo extends JPanel  {
	JProgressBar jb;
	JTextArea taskOutput;
	JButton ok;
	/**
	 * i is the next value to paint and persists between iterate calls, so each call resumes where
	 * the last stopped.
	 */
	int i = 0;
	int num = 0;
	int elemNum = 0;

	public ProgressBarDemo(int elementNumber, final JFrame pannel) {
		super(new BorderLayout());
		this.elemNum = elementNumber;
		jb = new JProgressBar(0, elementNumber);
		taskOutput = new JTextArea(5, 20);
		taskOutput.setMargin(new Insets(5, 5, 5, 5));
		taskOutput.setEditable(false);
		jb.setValue(0);
		jb.setSize(50, 500);

		jb.setStringPainted(true);
		JPanel panel = new JPanel();
		panel.add(jb);
		ok = new JButton("OK");
		add(panel, BorderLayout.PAGE_START);
		add(new JScrollPane(taskOutput), BorderLayout.CENTER);
		add(ok, BorderLayout.PAGE_END);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		ok.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {

			}

			@Override
			public void mousePressed(MouseEvent e) {

				// The frame is only hidden, not disposed.
				if (jb.getMaximum() == elementNumber) {
					pannel.setVisible(false);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {

			}

			@Override
			public void mouseEntered(MouseEvent e) {

			}

			@Override
			public void mouseClicked(MouseEvent e) {

			}
		});
	}
	/**
	 * Advances the progress bar up to number, appending name to the output
	 * area; the OK button is visible only when the last element is reached.
	 * 
	 * @param number
	 * @param name
	 */
	public void iterate(int number, String name) {
		if (jb.getMaximum() != number) {

			// The bar steps one by one up to number, with the name appended and a 150 ms sleep at
			// each step. For example, i=3 and number=5 paints 3, 4, 5, appends the name three
			// times, and blocks about 450 ms.
			while (i <= number) {

				jb.setValue(i);
				taskOutput.append(name+ "\n");
				i++;
				
				// OK shows only while the bar stands at elemNum.
				if (jb.getValue()==elemNum) {
					ok.setVisible(true);
				}
				else ok.setVisible(false);
				
				try {
					Thread.sleep(150);
				} catch (Exception e) {
				}
			}
		} else {
			// When number equals the maximum, the bar jumps straight to full with no stepping.
			jb.setValue(elemNum);
			taskOutput.append(name + "\n");
			ok.setVisible(true);
		}
	}
}
