/*
 * Pops up a small tool window near the mouse that lists actions as hyperlinks, one for each
 * distinct action label. Choosing a link disposes the menu and runs its action later on the UI
 * thread; losing focus or pressing Escape closes it. open runs a lone action directly without
 * showing anything, and disposes the menu when there are no actions. When no parent shell is
 * passed, a hidden one is created and disposed together with the menu.
 */
package jetbrains.teamcity.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class HyperlinkMenu implements KeyListener {

    private Composite myComposite;
    private final Shell myShell;
    private final Collection<IAction> myActions;

    public HyperlinkMenu(Shell parent, Collection<IAction> actions) {
        // Without a parent the menu creates its own parent shell, and the dispose listener below
        // frees it when the menu shell goes.
        final boolean ownParent = parent == null;
        if (ownParent) {
            parent = new Shell(Display.getDefault());
        }
        myShell = new Shell(parent, SWT.ON_TOP | SWT.TOOL);
        if (ownParent) {
            myShell.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    myShell.getParent().dispose();
                }
            });
        }
        // Lets Escape close the menu through keyReleased.
        myShell.addKeyListener(this);
        myActions = pack(actions);
        createControl();
    }

    /**
     * Keeps the first action for each label and drops later ones with the same text, keeping
     * order; e.g. labels Run, Open, Run give Run, Open.
     */
    private Collection<IAction> pack(Collection<IAction> actions) {
        final HashSet<String> names = new HashSet<String>(actions.size());
        final ArrayList<IAction> result = new ArrayList<IAction>(actions.size());
        for (final IAction action : actions) {
            if (!names.contains(action.getText())) {
                result.add(action);
                names.add(action.getText());
            }
        }
        return result;
    }

    protected void createControl() {
        final GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        myShell.setLayout(layout);
        myShell.setBackground(myShell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));

        myComposite = new Composite(myShell, SWT.NONE);
        myComposite.setBackground(myShell.getBackground());
        myComposite.setLayout(new GridLayout(1, false));

        final GridData actionsAreaData = new GridData(GridData.FILL_HORIZONTAL);
        myComposite.setLayoutData(actionsAreaData);

        for (final IAction action : myActions) {
            // Links take no focus, so focus stays on the composite, whose focus-loss listener
            // closes the menu.
            final Hyperlink hyperlink = new Hyperlink(myComposite, SWT.NO_FOCUS);
            hyperlink.setText(action.getText());
            hyperlink.setBackground(myShell.getBackground());
            hyperlink.setForeground(JFaceColors.getHyperlinkText(myShell.getDisplay()));
            final GridData linkLayoutData = new GridData(GridData.FILL_BOTH);
            linkLayoutData.grabExcessHorizontalSpace = true;
            hyperlink.setLayoutData(linkLayoutData);
            hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkEntered(HyperlinkEvent e) {
                    hyperlink.setUnderlined(true);
                }

                public void linkExited(HyperlinkEvent e) {
                    hyperlink.setUnderlined(false);
                }

                public void linkActivated(HyperlinkEvent e) {
                    // The menu is closed first and the action runs on a later event-loop turn,
                    // after this event handling returns.
                    dispose();
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            action.run();
                        }
                    });
                }
            });
        }

        // Clicking outside the menu takes focus from the composite and disposes the menu.
        myComposite.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                dispose();
            }
        });

        // Sizes the shell to its links; calculateLocation uses this size.
        myShell.pack();
    }

    public boolean isDisposed() {
        return myShell != null && myShell.isDisposed();
    }

    /**
     * Disposal is deferred with asyncExec, so isDisposed still returns false right after this
     * call.
     */
    public void dispose() {
        if (!isDisposed() && myShell != null) {
            myShell.getDisplay().asyncExec(new Runnable() {
                public void run() {
                        myShell.dispose();
                }
            });
        }
    }

    public void open() {
        if (myActions != null && !myActions.isEmpty()) {
            // A single action needs no choice: it runs at once and the menu is never shown.
            if (myActions.size() == 1) {
                dispose();
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        myActions.iterator().next().run();
                    }
                });
            } else {
                final Point cursorLocation = myShell.getDisplay().getCursorLocation();
                calculateLocation(cursorLocation);
                myShell.setVisible(true);
                // Focusing the composite arms the focus-loss listener that closes the menu.
                getComposite().setFocus();
            }
        } else {
            dispose();
        }

    }

    /**
     * Moves the point left and up just enough for the shell to fit on the display, changing the
     * passed point in place; e.g. cursor x 1800, width 200, display 1920 gives a right edge of
     * 2000, so x becomes 1720.
     */
    private void calculateLocation(Point cursorLocation) {
        final int rightPos = cursorLocation.x + myShell.getClientArea().width;
        final int bottomPos = cursorLocation.y + myShell.getClientArea().height;

        final int screenWidth = myShell.getDisplay().getBounds().width;
        if (rightPos > screenWidth) {
            cursorLocation.x -= (rightPos - screenWidth);
        }

        final int screenHeight = myShell.getDisplay().getBounds().height;

        if (bottomPos > screenHeight) {
            cursorLocation.y -= (bottomPos - screenHeight);
        }

        myShell.setLocation(cursorLocation);
    }

    protected Composite getComposite() {
        return myComposite;
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        if (e.character == SWT.ESC) {
            // Escape closes the shell at once, unlike the deferred dispose().
            myShell.close();
        }
    }
}
