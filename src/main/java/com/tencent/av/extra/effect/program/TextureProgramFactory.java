package com.tencent.av.extra.effect.program;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds each program class once and hands the same instance back until {@link #clear()}.
 */
public class TextureProgramFactory {

    /**
     * One program per class per factory. The programs belong to the GL context that was current
     * when they were built.
     */
    private final Map<Class<? extends TextureProgram>, TextureProgram> mPrograms = new HashMap<>();

    public TextureProgram make(Class<? extends TextureProgram> programClass) {
        TextureProgram program = mPrograms.get(programClass);
        if (program == null) {
            try {
                // Needs a public no-argument constructor; a class without one is reported as
                // IllegalArgumentException.
                program = programClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException("cannot build " + programClass.getName(), e);
            }
            mPrograms.put(programClass, program);
        }
        return program;
    }

    /** Deletes every program built so far; must run on the GL thread. */
    public void clear() {
        for (TextureProgram program : mPrograms.values()) {
            program.destroy();
        }
        // After clearing, make builds fresh programs, for example on a new GL context.
        mPrograms.clear();
    }
}
