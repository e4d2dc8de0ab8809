// Stand-in for Paper: the type a persistent value is stored as (the stand-in knows the primitive ones).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
