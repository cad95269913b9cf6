/*
 * Provides a resizable dialog that adds one row to the questionnaire configuration table named by
 * CRDIC, either as a new title row that opens a new group or as a question inside an existing
 * group. createDialogArea builds the form from XWT and fills the group combo through rowtitol,
 * which also fills groupA so that each combo index maps to a group number. okPressed runs
 * checkPreSave, then insertQuestion, which sets progTitol and progRiga directly or through
 * setProgRiga or setProgNew, and writes the row. The dialog closes only when the insert succeeds.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.enums.QuestionResponseType;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EnterpriseQuestionnaireConfigurationNewDialog extends TrayDialog {

	private static final Logger log = Logger.getLogger(EnterpriseQuestionnaireConfigurationNewDialog.class);
	protected Control context;
	
	/**
	 * Library-qualified table name, resolved once when the class loads and then concatenated into
	 * every statement below.
	 */
	private static final String CRDIC = SqlLibrary.getInstance().getFileLibraryName("CRDIC00F");
	private Button radioButtonTitol;
	private Label buttonTitolLabel;
	private Button radioButtonQuestion;
	private Label buttonQuestionLabel;
	private Combo comboTitol;
	private Label titolComboLabel;
	private Combo responseCombo;
	private Label responseComboLabel;
	private Label questionLabel;
	private FormattedText questionText;
	/**
	 * Group number of the row being inserted, written by insertQuestion or setProgNew and read
	 * when binding the insert.
	 */
	private BigDecimal progTitol;
	/**
	 * Row number within the group, written by insertQuestion or setProgRiga.
	 */
	private BigDecimal progRiga;
	/**
	 * Parallel to comboTitol's items: groupA[i] is the group number of item i, and index 0 holds
	 * ZERO for the blank entry.
	 */
	private BigDecimal[] groupA;
	
	public EnterpriseQuestionnaireConfigurationNewDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle()|SWT.RESIZE);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(1000, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText(Messages.gbparametriinserimento);

		context = UIUtils.createWidgetFromXWT(parent, EnterpriseQuestionnaireConfigurationNewDialog.class);
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Content is never laid out narrower than 500 pixels, so below that width the scrolled
		// composite scrolls sideways.
		final ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(500);

		final ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(context, "scrLayoutComposite");
		final Composite cmp = (Composite) XWT.findElementByName(context, "layoutComposite");
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);   
		
		radioButtonTitol= (Button) XWT.findElementByName(context, "buttonTitol");
        radioButtonTitol.setText(Messages.inseriscirigatitolo);
        
        radioButtonQuestion= (Button) XWT.findElementByName(context, "buttonQuestion");
        radioButtonQuestion.setText(Messages.inseriscidomanda);
        
        comboTitol = (Combo) XWT.findElementByName(context, "titolCombo");
        // rowtitol also assigns groupA, so the combo items and the group numbers come from the
        // same query.
        String[] items = rowtitol();
        comboTitol.setItems(items);
        
        titolComboLabel = (Label) XWT.findElementByName(context, "titolComboLabel");
        titolComboLabel.setText(Messages.raggruppamento);
        
        questionLabel = (Label) XWT.findElementByName(context, "questionLabel");
        questionLabel.setText(Messages.domanda);
        questionText= new FormattedText((Text) XWT.findElementByName(context, "questionTxt"));
        
        responseCombo = (Combo) XWT.findElementByName(context, "responseCombo");
        String[] itemsResponse = itemsResponse();
        responseCombo.setItems(itemsResponse);
        
        responseComboLabel = (Label) XWT.findElementByName(context, "responseComboLabel");
        responseComboLabel.setText(Messages.risposta);
        
        // Defaults to question mode, with index 1, the first real title or response, preselected
        // past the blank entry at index 0.
        radioButtonQuestion.setSelection(true);
        radioButtonTitol.setSelection(false);
        comboTitol.select(1);
        responseCombo.select(1);
        
        radioButtonTitol.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
            	comboTitol.setEnabled(false);
            	// Title rows must leave group and response blank, as checkPreSave requires, so
            	// both combos are reset to the blank entry and locked.
            	comboTitol.select(0);
            	responseCombo.setEnabled(false);
            	responseCombo.select(0);
            }
        });
        

        radioButtonQuestion.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
            	comboTitol.setEnabled(true);
            	comboTitol.select(1);
            	responseCombo.setEnabled(true);
            	responseCombo.select(1);
            }
        });
		
		return context;
	}
	
	private String[] itemsResponse() {
		
		// Index 0 is blank so that title mode can select "no response", which insertQuestion
		// stores as an empty string.
		String[] items = new String[3];
		items[0] = "";
		items[1] = QuestionResponseType.S.getDescription();
		items[2] = QuestionResponseType.N.getDescription();
		return items;
	}

	/**
	 * Resizes the scrolled content to fit the viewport's width and lets its height grow. If the
	 * content's preferred height exceeds the viewport, the vertical bar's width is also
	 * subtracted: with a viewport 800 wide, a 17-pixel bar and a 1-pixel border, the layout width
	 * is 800 - 17 - 2 = 781. A computed width below minWidth is raised to it.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {

		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {

			ScrolledComposite sc = (ScrolledComposite) e.widget;

			Composite content = (Composite) sc.getContent();

			Point scSize = sc.getSize();

			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - (2 * sc.getBorderWidth()), SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - (2 * sc.getBorderWidth()), SWT.DEFAULT);
			}

			if (initial.x < minWidth) {
				initial.x = minWidth;
			}

			content.setSize(initial);
			// setSize alone does not reposition the children, so layout is forced after it.
			content.layout();
		}
	}
	
	private String[] rowtitol() {
		
		List<String> row = new ArrayList<>();
		List<BigDecimal> group = new ArrayList<>();
		
		// Only rows with FLAGRGTI 'S' are titles, the same flag insertQuestion writes for title
		// rows, so new titles appear here the next time the dialog opens.
		String rowTitolDb = new StringBuilder().append("SELECT * FROM ")
			.append(CRDIC).append(" WHERE FLAGRGTI = 'S' ")
			.append("ORDER BY PROGGRP ").toString();
		
		try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowTitolDb);
				ResultSet rs = ps.executeQuery()) {
			
			// The blank placeholder is added before any rows are read, so index 0 stays blank and
			// groupA stays aligned with the combo. If the query fails, the combo holds just this
			// entry. Example: titles A with group 1 and B with group 3 give items ["", A, B] and
			// groupA [0, 1, 3].
			row.add("");
			group.add(BigDecimal.ZERO);
			while (rs.next()) {
				
				row.add(rs.getString("DOMANDA").trim());
				group.add(rs.getBigDecimal("PROGGRP"));
			}

		} catch (SQLException e) {
			log.error("Errore in reperimento righe di titolo dal file CRDIC00F per inserimento nuova riga nel questionario");
		}
		
		String[] rowA = row.toArray(new String[row.size()]);
		groupA = group.toArray(new BigDecimal[group.size()]);
		return rowA;
		
	}
	
	 @Override
	 protected void createButtonsForButtonBar(Composite parent) {
		    createButton(parent, Window.OK, Messages.ok, true);
		    createButton(parent, Window.CANCEL, Messages.annulla, false);
	 }
	
	 /**
	  * Question mode requires text, a group and a response. Title mode requires text and a blank
	  * group and response. The first failing check shows its message and returns false.
	  */
	 public boolean checkPreSave() {
		 if(radioButtonQuestion.getSelection()) {
			 if(questionText.getValue() == null || questionText.getValue().toString().isEmpty()) {
				 MessageDialog.openError(getShell(), 
				 		Messages.questionariosullacontinuitaaziendale, Messages.msgdomandamancante);
				 return false;
			 }
			 if(comboTitol.getText().isEmpty()) {
				 MessageDialog.openError(getShell(), 
					 		Messages.questionariosullacontinuitaaziendale, Messages.msgdomandatitolo);
				 return false;
			 }
			 
			 if(responseCombo.getText().isEmpty()) {
				 MessageDialog.openError(getShell(), 
					 		Messages.questionariosullacontinuitaaziendale, Messages.msgrisposta);
				 return false;
			 }
		 } else if (radioButtonTitol.getSelection()){
			 
			 if(questionText.getValue() == null || questionText.getValue().toString().isEmpty()) {
				 MessageDialog.openError(getShell(), 
				 		Messages.questionariosullacontinuitaaziendale, Messages.msgdomandamancante);
				 return false;
			 }
			 
			 if(!comboTitol.getText().isEmpty()) {
				 MessageDialog.openError(getShell(), 
					 		Messages.questionariosullacontinuitaaziendale, Messages.msgrigatitolo);
				 return false;
			 }
			 
			 if(!responseCombo.getText().isEmpty()) {
				 MessageDialog.openError(getShell(), 
					 		Messages.questionariosullacontinuitaaziendale, Messages.msgrigatitolo);
				 return false;
			 }

		 }
		 
		 return true;
	 }
	 
	@Override
	protected void okPressed() {
		
		// A failed check returns without closing, so the user can correct the input.
		if(!checkPreSave()) {
			return;
		}
		
		// The monitor is closed on both the failure and success paths, before the error dialog or
		// the close.
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		monitor.open();
		
		QuestionnaireConfigurationView.getQuestionnaireOpen();
		
		// An insert failure is logged and shown, and the dialog stays open with the user's input.
		try {
			insertQuestion();
		} catch (SQLException e) {
			log.error(new StringBuilder().append("Errore in inserimento domanda nella configurazione questionario ").append(e.getMessage()).toString());
			monitor.close();
			MessageDialog.openError(getShell(), Messages.questionariosullacontinuitaaziendale, e.getMessage());
			return;
		}
		
		monitor.close();
		super.okPressed();
		
	}
	
	private void setProgRiga() {
		
		
		// Finds the highest row number in the selected group. Example: if group 3's highest
		// PROGRIGA is 7, the new question gets 8.
		String rowTitolDb = new StringBuilder().append("SELECT MAX(PROGRIGA) AS PROGRIGA ")
			.append("FROM ")
			.append(CRDIC).append(" WHERE PROGGRP")
			.append(" =  ").append(groupA[comboTitol.getSelectionIndex()]).toString();
		
		try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowTitolDb);
				ResultSet rs = ps.executeQuery()) {
			
			while (rs.next()) {
				
				progRiga = rs.getBigDecimal("PROGRIGA");
			}
			// The increment happens after the loop, so it applies to the single MAX row the query
			// returns.
			progRiga = progRiga.add(BigDecimal.ONE);

		} catch (SQLException e) {
			log.error("Errore in reperimento pogressivo da file CRDIC00F per inserimento nuova riga nel questionario");
		}
	}
	
	private void insertQuestion() throws SQLException {
		
		String insertAnlysis = new StringBuilder(). append("INSERT INTO ").append(CRDIC)
				.append(" (PROGGRP, ").append("PROGRIGA, ")
				.append("DOMANDA , ").append("RSPCNT, ")
				.append("FLAGRGTI, ").append("UTENMAN, ")
				.append("DTORAMAN) VALUES ")
				.append("(?, ").append("?, ")
				.append("?, ").append("?,")
				.append("?,").append("?, ")
				.append("?)").toString();
		
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		BigDecimal date = BigDecimal.ZERO;
		try {
			// DTORAMAN is a 14-digit yyyyMMddHHmmss number; if the text does not
			// match df's pattern, the ParseException leaves it at 0.
			date = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException e) {
			date = BigDecimal.ZERO;
		}
		
		// Both values are reset on every attempt, so a retry after a failed insert does not reuse
		// the numbers from that attempt.
		progRiga = BigDecimal.ZERO;
		progTitol = BigDecimal.ZERO;
		// A non-blank group text means a question added to that group at its next row. A blank one
		// means a title row that opens a new group at row 1.
		if (!comboTitol.getText().isEmpty()) {
			setProgRiga();
			progTitol = groupA[comboTitol.getSelectionIndex()];
		} else {
			setProgNew();
			progRiga = BigDecimal.ONE;
		}
		
		int i = 0;
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(insertAnlysis);) {
			
				i++;statement.setBigDecimal(i, progTitol);
				i++;statement.setBigDecimal(i, progRiga);
			    i++;statement.setString(i, questionText.getValue() != null ? questionText.getValue().toString() : "");
			    // The combo shows descriptions, and a code from QuestionResponseType is stored, or
			    // an empty string when no response is chosen.
			    i++;statement.setString(i, responseCombo.getText().isEmpty() ? "" : QuestionResponseType.fromName(responseCombo.getText().toString()).getValue());
			    // The "S" flag is what makes rowtitol list this row as a group title.
			    i++;statement.setString(i, radioButtonTitol.getSelection() ? "S" : "");
			    i++;statement.setString(i, currentUser);
			    i++;statement.setBigDecimal(i, date);
				statement.executeUpdate();
				
		} catch (SQLException e) {
			// The SQL text is added to the message, and okPressed shows the message to the user.
			throw new SQLException(new StringBuilder().append("Errore in inserimento record configurazione questionario : ").append(e)
					.append(", causata da ").append(insertAnlysis).toString());
		}
		
	}
	
	
	private void setProgNew() {
		
		// Group 9999 is excluded from the maximum, so it does not count when choosing the next
		// group number.
		String rowTitolDb = new StringBuilder().append("SELECT MAX(PROGGRP) AS PROGGRP ")
			.append("FROM ").append(CRDIC)
				.append(" WHERE PROGGRP <> 9999").toString();
		try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowTitolDb);
				ResultSet rs = ps.executeQuery()) {
			
			while (rs.next()) {
				
				// An empty table gives a NULL maximum, which becomes ZERO, so the first title gets
				// group 1.
				progTitol = rs.getBigDecimal("PROGGRP") != null ? rs.getBigDecimal("PROGGRP") : BigDecimal.ZERO;
			}
			
			// group 9999 is never assigned to a new title row
			if (progTitol.compareTo(new BigDecimal(9998)) == 0) {
				progTitol = progTitol.add(BigDecimal.ONE);
			}
			
			// Example: a maximum of 5 gives group 6, and a maximum of 9998 is first raised to 9999
			// and then to 10000.
			progTitol = progTitol.add(BigDecimal.ONE);
			
		} catch (SQLException e) {
			log.error(new StringBuilder().append("Errore in reperimento pogressivo da file CRDIC00F per inserimento nuova riga nel questionario").append(e).toString());
		}
	}

}
