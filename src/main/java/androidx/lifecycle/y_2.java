package androidx.lifecycle;

public abstract class y_2 {
    public final z_2 o;
    public boolean m;
    public int n;
    public final a0_2 l;

    public y_2(z_2 o, a0_2 l) {
        this.o = o;
        this.n = -1;
        this.l = l;
    }

    public abstract boolean f();

    public void d() {
    }

    public boolean e(s_2 owner) {
        return false;
    }

    /**
     * Flips this instance's active flag and moves the shared count on o by one; a call with the
     * current value changes nothing.
     */
    public final void c(boolean newActive) {
        if (newActive == this.m) {
            return;
        }
        this.m = newActive;
        int delta = this.m ? 1 : -1;
        z_2 counter = this.o;
        int prevActiveCount = counter.c;
        counter.c = prevActiveCount + delta;
        // A nested call while d is set only adjusts the count, and the outer loop picks it up, so
        // f() and g() fire once per crossing of zero.
        if (!counter.d) {
            counter.d = true;
            try {
                // Keep dispatching until the active count stops changing.
                while (true) {
                    int newActiveCount = counter.c;
                    if (prevActiveCount != newActiveCount) {
                        boolean becameActive = newActiveCount > 0 && prevActiveCount == 0;
                        boolean becameInactive = newActiveCount == 0 && prevActiveCount > 0;
                        if (becameActive) {
                            counter.f();
                        } else if (becameInactive) {
                            counter.g();
                        }
                        prevActiveCount = newActiveCount;
                    } else {
                        break;
                    }
                }
            } finally {
                // Reset in finally so a throw from f() or g() doesn't block dispatch on later
                // calls.
                counter.d = false;
            }
        }
        if (this.m) {
            counter.c(this);
        }
    }
}
