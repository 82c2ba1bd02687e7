// Stand-in for Forge's part at game start: it loads no game, and only constructs the mod class
// named on the command line, in the working folder, which is the game folder.
package net.minecraftforge.fml;

import net.minecraftforge.fml.common.Mod;

public final class ModConstructor {

    public static void main(String[] args) throws Exception {
        Class<?> modClass = Class.forName(args[0]);
        System.out.println("[Forge stand-in] Constructing mod " + modClass.getAnnotation(Mod.class).value());
        modClass.getConstructor().newInstance();
    }
}
