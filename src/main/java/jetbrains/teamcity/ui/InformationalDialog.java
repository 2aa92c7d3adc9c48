/*
 * Shows a fixed-size message dialog built with Eclipse Forms: a system icon beside an optional
 * form-text body rendered from an IStatus, under an optional header line. The static open helpers
 * pick the icon. openQuestion adds an anonymous subclass whose buttons come from parallel label
 * and id arrays, and returns the id of the button pressed. getStatusMessage turns the status text
 * into FormText markup, and links in it open through OpenURLAction. open creates the contents and
 * packs the shell before showing it, since resizing is turned off.
 */
package jetbrains.teamcity.ui;

import jetbrains.teamcity.ui.actions.OpenURLAction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.jetbrains.annotations.Nullable;

/**
 * InformationalDialog
 */
@SuppressWarnings("ALL")
public class InformationalDialog extends FormDialog {

    private final IStatus status;
    /**
     * Created in createFormContent; text exists only when a status is given.
     */
    private ImageHyperlink image;
    private FormText text;
    private final String title;
    private final String message;
    private final String helpId;
    /**
     * An SWT icon constant such as ICON_ERROR, passed to getSystemImage for the icon.
     */
    private final int iconStyle;

    public static void openError(Shell shell, String title,
                                 @Nullable String message,
                                 IStatus status,
                                 @Nullable String helpId) {
        new InformationalDialog(shell, SWT.ICON_ERROR, title, message, status, helpId).open();
    }

    public static void openWarning(Shell shell, String title,
                                   String message,
                                   IStatus status,
                                   String helpId) {
        new InformationalDialog(shell, SWT.ICON_WARNING, title, message, status, helpId).open();
    }

    public static void openInformation(Shell shell, String title,
                                       String message,
                                       IStatus status,
                                       String helpId) {
        new InformationalDialog(shell, SWT.ICON_INFORMATION, title, message, status, helpId).open();
    }

    public static int openQuestion(Shell shell, int iconStyle, String formHeader,
                                   @Nullable String message,
                                   IStatus status,
                                   @Nullable String helpId,
                                   String[] actions,
                                   int[] actionId) {
        // Defaults to the first id, so actionId must not be empty.
        return openQuestion(shell, iconStyle, formHeader, message, status, helpId, actions, actionId, actionId[0]);
    }

    public static int openQuestion(Shell shell, int iconStyle, final String formHeader,
                                   final String message,
                                   final IStatus status,
                                   @Nullable final String helpId,
                                   final String[] actions,
                                   final int[] actionId,
                                   final int defaultActionId) {
        final InformationalDialog dlg =
                new InformationalDialog(shell, iconStyle, formHeader, message, status, helpId) {
                    @Override
                    protected void createButtonsForButtonBar(Composite parent) {
                        if (actions != null) {
                            for (int id = 0; id < actions.length; id++) {
                                // Labels and ids are matched by index, so actionId must be at
                                // least as long as actions; the button whose id equals
                                // defaultActionId becomes the default button.
                                createButton(parent, actionId[id], actions[id], actionId[id] == defaultActionId);
                            }
                            if (actions.length > 0) {
                                // defaultActionId must be one of the ids here, or getButton
                                // returns null.
                                getButton(defaultActionId).setFocus();
                            }
                        }
                    }
                };
        // Returns the dialog's return code, which buttonPressed sets to the id of the button
        // clicked.
        return dlg.open();
    }

    public InformationalDialog(final Shell shell,
                               final int iconStyle,
                               final String title,
                               final String message,
                               final IStatus status,
                               final String helpId) {
        super(shell);

        this.iconStyle = iconStyle;
        this.title = title;
        this.message = message;
        this.status = status;
        this.helpId = helpId;
        // The help button appears only when a help context id is given; configureShell attaches
        // that id to the shell.
        setHelpAvailable(helpId != null);
    }

    protected void setShellStyle(int newShellStyle) {
        // Resizing is stripped from any requested style; open packs the shell to its content
        // instead.
        super.setShellStyle(newShellStyle & ~SWT.RESIZE);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        if (title != null) {
            newShell.setText(title);
        }
        if (helpId != null) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, helpId);
        }
    }

    protected void createFormContent(final IManagedForm mform) {
        final ScrolledForm scroll = mform.getForm();
        final TableWrapLayout layout = new TableWrapLayout();
        // Column one holds the icon and column two the status text.
        layout.numColumns = 2;
        scroll.getBody().setLayout(layout);

        final FormToolkit toolkit = mform.getToolkit();
        image = toolkit.createImageHyperlink(scroll.getBody(), SWT.NO_FOCUS);
        image.setImage(getShell().getDisplay().getSystemImage(iconStyle));
        image.setLayoutData(new TableWrapData(TableWrapData.CENTER));

        if (message != null) {
            // The message becomes the form's title line, not part of the body.
            scroll.setText(message);
        }

        if (status != null) {
            text = toolkit.createFormText(scroll.getBody(), true);
            text.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

            final String statusMessage = getStatusMessage(status);
            try {
                text.setWhitespaceNormalized(true);
                // Registers a colour and fonts under keys that markup in the status text can use.
                text.setColor("header", toolkit.getColors().getColor("org.eclipse.ui.forms.TITLE"));
                text.setFont("header", JFaceResources.getHeaderFont());
                text.setFont("code", JFaceResources.getTextFont());
                text.setText(statusMessage, true, false);
            } catch (Exception e) {
                text.setText(statusMessage, false, false);
            }

            text.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(final HyperlinkEvent e) {
                    new OpenURLAction("Documentation") {
                        protected String getURL() {
                            // A link without an href yields a null URL.
                            if (e.getHref() != null) return String.valueOf(e.getHref());
                            return null;
                        }
                    }.run();
                }
            });
        }
    }

    private String getStatusMessage(IStatus status) {
        // Messages that already start with <form> (ignoring case and leading spaces) are used as
        // given; others are wrapped in <form> with newlines turned into <br/>. E.g. message
        // "Failed\nRetry" with one child "Disk full" gives <form>Failed<br/>Retry<br/>Disk
        // full</form>.
        final boolean addForm = !status.getMessage().trim().toLowerCase().startsWith("<form>");

        final StringBuilder buffer = new StringBuilder();
        String message = status.getMessage();
        if (addForm) {
            buffer.append("<form>");
            message = message.replace("\n", "<br/>");
        }
        buffer.append(message);
        if (status.isMultiStatus()) {
            // Only direct children are added, and their text is appended unchanged.
            for (IStatus child : status.getChildren()) {
                buffer.append("<br/>").append(child.getMessage());
            }
        }
        if (addForm) {
            buffer.append("</form>");
        }

        return buffer.toString();
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // Plain dialogs have a single Close button that returns OK_ID.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);

        // JFace Dialog.close clears the dialog area, so this is null when super has already closed
        // the dialog for OK or Cancel; any other id is recorded here as the return code and the
        // dialog is closed.
        if (getDialogArea() != null) {
            setReturnCode(buttonId);
            close();
        }
    }

    public int open() {
        // Creating first lets the shell be packed to its content before super.open shows it.
        create();
        getShell().pack();
        return super.open();
    }

}
