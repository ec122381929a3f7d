package c.b.a.a.i;

import c.b.a.a.i.x.a.a_2;

public abstract class m {
    private static final com.google.firebase.o.j.h a;

    static {
        com.google.firebase.o.j.h.a_2 builder = com.google.firebase.o.j.h.a();

        builder.c(b_2.a);
        a = builder.b();
    }

    private m(){

    }

    public abstract a_2 b();

    /**
     * Encodes obj with the encoder built once in the static block.
     */
    public static byte[] a(Object obj) {
        return a.c(obj);
    }
}
