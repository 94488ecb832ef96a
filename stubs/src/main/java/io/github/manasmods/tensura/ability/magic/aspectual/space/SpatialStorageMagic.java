// Stand-in for Tensura's SpatialStorageMagic: space magic holding an item storage kept in the instance's tag.
package io.github.manasmods.tensura.ability.magic.aspectual.space;

import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;

public class SpatialStorageMagic extends AspectualMagic implements ISpatialStorage {
    public SpatialStorageMagic() { super(AspectualType.SPACE); }
}
