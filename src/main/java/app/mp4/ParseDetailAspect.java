/*
 * Singleton AspectJ-style advice that, for a method executing on a Box whose content is not yet
 * known, runs parseDetails first. Any other target raises RuntimeException. The instance is built
 * in a static initializer, and a failure there is kept and reported by getInstance.
 */
package app.mp4;

import org.aspectj.lang.NoAspectBoundException;

import weaving.AdviceContext;
import weavingimpl.MethodExecution;

public final class ParseDetailAspect {
    public static ParseDetailAspect INSTANCE;
    public static Throwable initError;

    static {
        try {
            INSTANCE = new ParseDetailAspect();
        } catch (Throwable th) {
            // Keeping the failure lets getInstance report it as the cause instead of a bare null.
            initError = th;
        }
    }

    public final void adviseParseDetail(AdviceContext context) {
        Object obj = ((MethodExecution) context).target;
        if (obj instanceof Box) {
            Box box = (Box) obj;
            // Boxes whose content is already known need no further parsing, so the advice returns
            // at once.
            if (!box.contentKnown) {
                box.parseDetails();
                return;
            }
            return;
        }
        throw new RuntimeException("Only methods in subclasses of " + Box.class.getName() + " can  be annotated with ParseDetail");
    }

    public static ParseDetailAspect getInstance() {
        ParseDetailAspect parseDetailAspect = INSTANCE;
        if (parseDetailAspect != null) {
            return parseDetailAspect;
        }
        // When construction failed, the stored error becomes the exception's cause.
        throw new NoAspectBoundException("com.googlecode.mp4parser.RequiresParseDetailAspect", initError);
    }
}
