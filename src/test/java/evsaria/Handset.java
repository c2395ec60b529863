package evsaria;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet windowless in MicroEmulator, presses keys and reads the game's state. The game's
 * classes live in the MIDlet's class loader, so they are reached by name.
 */
public final class Handset {
    /**
     * Passed unchanged to keyPressed and keyReleased. The negative codes are the handset's
     * direction, fire and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private Image screen;
    /**
     * The MIDlet's own class loader. type() resolves the game's classes through it.
     */
    private ClassLoader loader;

    /** A new MIDlet in a new class loader, so every test starts from fresh static state. */
    public static Handset start() {
        Handset h = new Handset();
        Headless.main(new String[] { "evsaria.Evsaria" });
        h.waitFor("StartCanvas", 10000);
        // Read only after the start screen shows, because current() is null until the MIDlet has a
        // screen.
        h.loader = h.current().getClass().getClassLoader();
        // Off-screen target for paint(), sized 176 by 208, so each settled screen runs its drawing
        // code.
        h.screen = Image.createImage(176, 208);
        return h;
    }

    /** From the start screen through the title menu and the main menu to the ruler list. */
    public static Handset rulerList() {
        Handset h = start();
        h.keys(FIRE, FIRE, FIRE);
        return h;
    }

    /** A new game as ruler row, waiting for the player's first turn on the city view. */
    public static Handset newGame(int row) {
        Handset h = rulerList();
        // Row 1 needs no key, and row 7 takes six DOWN presses.
        for (int i = 1; i < row; i++) {
            h.keys(DOWN);
        }
        h.startGame();
        // an AI faction's report (EventCanvas) may come before the city view is first shown
        return h.untilPlayerTurn(140000);
    }

    /** Confirms the choice that starts a game; the rules object then draws from a fixed seed, so each run plays the same game. */
    public Handset startGame() {
        // The seed is swapped while FIRE is still held, as soon as the rules object has its
        // random. If that does not happen within 20 seconds, the key is released anyway and the
        // game keeps its own random.
        display().keyPressed(FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object rules = stat("GameData.rules");
            if (rules != null && get(rules, "random") != null) {
                set(rules, "random", new java.util.Random(7));
                break;
            }
            Thread.yield();
        }
        display().keyReleased(FIRE);
        settle();
        return this;
    }

    /** Answers the reports of the AI turns and month ends until the player's turn waits on the city view. */
    public Handset untilPlayerTurn(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            Object c = current();
            String s = screen();
            if (s.equals("EventCanvas")) {
                keys(FIRE);
            } else if (s.equals("StrategyCanvas")) {
                Thread game = (Thread) get(c, "controller.gameThread");
                if (get(c, "newsAlert").equals(true) || get(c, "allianceAlert").equals(true)) {
                    keys(FIRE);
                } else if (get(game, "currentFaction") == get(game, "faction") && game.getState() == Thread.State.WAITING) {
                    settle();
                    return this;
                }
            }
            // The deadline is checked after the screen was handled, so one last look is taken even
            // once time is up.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for the player's turn, showing " + s);
            }
            pause(20);
        }
    }

    /** On the player's turn: opens the selected city's menu and confirms entry col of category row. */
    public Handset command(int row, int col) {
        // The opening FIRE leaves the city view for MapCanvas. For example, command(1, 3)
        // continues with RIGHT, UP, RIGHT, RIGHT, RIGHT, FIRE.
        keys(FIRE);
        waitFor("MapCanvas", 5000);
        for (int i = 0; i < row; i++) {
            keys(RIGHT);
        }
        keys(UP);
        for (int i = 0; i < col; i++) {
            keys(RIGHT);
        }
        return keys(FIRE);
    }

    /** Moves the city view's cursor onto the city's cell (row 2 + 5 * ((k - 1) / 6), col 2 + 5 * ((k - 1) % 6)). */
    public static void cursorTo(Handset h, int city) {
        // Cities run six to a row, five cells apart, so city 14 sits at row 12, col 7. The row is
        // reached before the column.
        int row = 2 + 5 * ((city - 1) / 6), col = 2 + 5 * ((city - 1) % 6);
        while (((Number) get(h.current(), "cursorY")).intValue() < row) h.keys(DOWN);
        while (((Number) get(h.current(), "cursorY")).intValue() > row) h.keys(UP);
        while (((Number) get(h.current(), "cursorX")).intValue() < col) h.keys(RIGHT);
        while (((Number) get(h.current(), "cursorX")).intValue() > col) h.keys(LEFT);
    }

    /** The rolls of the rules object give these values in turn, then the last one until the test ends. */
    public static void dice(Handset h, final int... values) {
        set(h.stat("GameData.rules"), "random", new java.util.Random() {
            // Only the no-argument nextInt() yields the listed values, and every other Random
            // method keeps an unseeded sequence. dice(h, 3, 5) rolls 3, 5, 5, 5. With no values,
            // the first roll throws ArrayIndexOutOfBoundsException.
            int next;

            public int nextInt() {
                return values[Math.min(next++, values.length - 1)];
            }
        });
    }

    /** On TroopSelectCanvas: marks row index, goes down to 决定, confirms and answers yes. */
    public static void pick(Handset h, int index) {
        for (int i = 0; i < index; i++) {
            h.keys(DOWN);
        }
        // From the marked row, ten DOWN presses reach 决定, and the two FIREs then confirm and
        // answer yes.
        h.keys(FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        // A NullPointerException, as when no MIDlet is running, counts as no screen.
        try {
            return display().getCurrent();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String screen() {
        Displayable d = current();
        // No screen gives "", so a comparison with a screen name fails instead of throwing.
        return d == null ? "" : d.getClass().getSimpleName();
    }

    /** Each key goes through the event queue; the screen is painted once it has been handled. */
    public Handset keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            settle();
            // The second settle waits out one more pass of the serial queue, so work queued while
            // the key was handled also runs before the next key.
            settle();
        }
        return this;
    }

    public void settle() {
        if (current() == null || display() == null) {
            return; // the MIDlet has ended
        }
        // ran is set and read only while holding done, and wait() releases it. A run that ends
        // before the wait starts is therefore still seen.
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            try {
                while (!ran[0]) {
                    // There is at most one five-second wait. A wakeup without the flag, by timeout
                    // or spuriously, ends it, and settle then paints without failing.
                    done.wait(5000);
                    if (!ran[0]) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
        paint();
    }

    public void paint() {
        try {
            display().paint(screen.getGraphics());
        } catch (RuntimeException e) {
            // a screen the thread is still building
        }
    }

    public Handset waitFor(String screenName, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!screenName.equals(screen())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + screenName + ", showing " + screen());
            }
            pause(20);
        }
        settle();
        return this;
    }

    /** Waits until "a == b" (paths from the current screen, numbers or true/false) holds. */
    public Handset waitUntil(String condition, long ms) {
        // The condition needs exactly " == " with its spaces. Without it, side[1] throws, that is
        // caught below, and the wait just runs out.
        String[] side = condition.split(" == ");
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                // Only runtime errors, such as a null along the path, are retried. A path naming
                // no field fails at once, because field() throws AssertionError.
                Object a = value(side[0]), b = value(side[1]);
                // Values are compared by string form: a field holding Integer 12 matches the
                // literal "12".
                if (a == b || (a != null && a.toString().equals(String.valueOf(b)))) {
                    settle();
                    return this;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + condition + " on " + screen());
            }
            pause(20);
        }
    }

    private Object value(String s) {
        // A side that starts with a digit or '-', or reads true or false, is a literal. Anything
        // else is a path from the current screen.
        return Character.isDigit(s.charAt(0)) || s.charAt(0) == '-' || s.equals("true") || s.equals("false") ? s : get(current(), s);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public Class<?> type(String name) {
        try {
            // The true argument runs the class's static initializers on first lookup.
            return Class.forName("unnamed." + name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static path such as "GameData.cities.3.money". */
    public Object stat(String path) {
        // "GameData.cities.3.money" reads path cities.3.money from class unnamed.GameData. A path
        // with no dot throws StringIndexOutOfBoundsException.
        int dot = path.indexOf('.');
        return get(type(path.substring(0, dot)), path.substring(dot + 1));
    }

    public int num(String path) {
        return ((Number) stat(path)).intValue();
    }

    /** Follows fields and array indexes from an object, or from a class for its statics. */
    public static Object get(Object from, String path) {
        Object o = from;
        for (String part : path.split("\\.")) {
            o = step(o, part);
        }
        return o;
    }

    private static Object step(Object o, String part) {
        if (Character.isDigit(part.charAt(0))) {
            return Array.get(o, Integer.parseInt(part));
        }
        // "length" always means an array's length, so a field of that name cannot be read through
        // a path.
        if (part.equals("length")) {
            return Array.getLength(o);
        }
        try {
            // A Class stands for its statics, which are read with a null receiver.
            return field(o, part).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        // Searches the class, then its superclasses, so a field declared lower hides one of the
        // same name above.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name + " on " + o);
    }

    /** Sets the last field of a path, converting a number to the field's type. */
    public static void set(Object from, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? from : get(from, path.substring(0, dot));
        Field f = field(owner, path.substring(dot + 1));
        try {
            Class<?> t = f.getType();
            Object v = value;
            if (value instanceof Number) {
                Number n = (Number) value;
                // Narrowing keeps the low bits, so 300 put into a byte field becomes 44. Other
                // field types get the value as passed.
                v = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : t == int.class ? (Object) n.intValue() : value;
            }
            f.set(owner instanceof Class ? null : owner, v);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public void setStat(String path, Object value) {
        int dot = path.indexOf('.');
        set(type(path.substring(0, dot)), path.substring(dot + 1), value);
    }

    public static Object call(Object on, String method, Object... args) {
        Class<?> c = on instanceof Class ? (Class<?>) on : on.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first declared method with this name and argument count is used, searching
                // from the class upwards. Between overloads of equal count, the choice follows
                // getDeclaredMethods, whose order is unspecified.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(on instanceof Class ? null : on, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }
}
