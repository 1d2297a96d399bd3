package builders;

import java.util.ArrayList;

/** A list being built; ListUtils.build gives its read-only form. */
public final class BuildableList extends ArrayList {
}
