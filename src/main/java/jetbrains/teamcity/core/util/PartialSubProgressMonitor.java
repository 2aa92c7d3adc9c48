package jetbrains.teamcity.core.util;

import java.text.MessageFormat;

import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.core.Debug;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The subordinate monitor should create the required number of ticks regardless of the number of ticks which are
 * arrived the constructor.  A monitor has to participate in calculation and scale its progress related to the given number.
 * <p/>
 * for example: <br/>
 * eclipse monitor: [++++] <br/>
 * subordinate monitor: [_____++++_____] - subordinate monitor is related to total monitor <br/>
 * the user perspective: [_____++]
 */
public class PartialSubProgressMonitor extends SubProgressMonitor {

    private final IProgressMonitor myParentMonitor;
    private int myTicksAvailable;
    private float myRatio;
    private double myCeilBuffer;

    /**
     * The ratio stays 1 until beginTask sets it, so work reported earlier passes to the parent
     * unscaled.
     */
    public PartialSubProgressMonitor(IProgressMonitor monitor, int ticksAvailable) {
        super(monitor, ticksAvailable);
        myParentMonitor = monitor;
        myRatio = 1;
        myTicksAvailable = ticksAvailable;
        myCeilBuffer = 0;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        super.beginTask(name, totalWork);
        if ( !StringUtil.isEmptyOrSpaces(name) ) {
        	Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", MessageFormat.format("Task \"{0}\" started", name));
        }
        // Scales child work onto the ticks still left: 4 ticks for totalWork 10 gives 0.4. A later
        // beginTask scales against what remains, since worked() subtracts.
        myRatio = ((float)myTicksAvailable) / ((float)totalWork);
        myCeilBuffer = 0D;
    }

    @Override
    public void worked(int work) {
        int worked = getWorked(work);
        // Reports straight to the parent with the scaled amount, skipping SubProgressMonitor's own
        // scaling.
        myParentMonitor.worked(worked);
        myTicksAvailable -= worked;
    }

    private int getWorked(int work) {
        // Fractions carry over between calls: at ratio 0.4, three worked(1) calls give 0, 0, then
        // 1, leaving 0.2 buffered.
        final double raw = myRatio * work + myCeilBuffer;
        final double floor = Math.floor(raw);
        if (Math.abs(raw - floor) > 0.001) {
            if (floor >= 1) {
                final int result = (int) floor;
                myCeilBuffer = raw - result;
                return result;
            }
            myCeilBuffer += myRatio * work;
            return 0;
        }
        // Values within 0.001 of a whole number count as whole, and the carry is dropped.
        myCeilBuffer = 0;
        return (int) raw;
    }

}
