package poll.view;

import ru.dorsanex.R;

/** Colours of the library, forwarding to the generated R. */
public final class ColorRes {
    public static final int pollItemBackground = R.color.pollItemBackground;

    private ColorRes() {
    }
}
