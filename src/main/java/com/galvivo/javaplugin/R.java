package com.galvivo.javaplugin;

public final class R {

    private R() {}

}
