package raltetia.AntiCaps.mlib.data.meta;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import lombok.Getter;

import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * One mapped field of a bean: the {@link Field} handle (made accessible
 * once), its storage name, doc comments, flags and converter override — all
 * resolved once at metamodel build time, so per-write work is just the field
 * get. Carries enough to be self-describing, so a thrown
 * {@code MappingException} names the offending field.
 */
@Getter
public class FieldModel {

    private final Field field;
    private final String storageName;
    private final String[] comments;
    private final boolean indexed;
    private final boolean id;
    /** @Convert override, or null when the mapper should convert it. */
    private final TypeConverter<Object> converterOverride;
    /** Declared generic type, resolved once (params for collections/maps). */
    private final Type genericType;
    /**
     * Scalar-convertibility decided once at metamodel-build time: non-null
     * means this field can be query-filtered and indexed, null means
     * structural/opaque. Null doubles as the not-queryable signal
     * ({@link #isQueryable()}).
     */
    private final Node.NodeType scalarKind;

    public FieldModel(Field field, String storageName, String[] comments, boolean indexed, boolean id,
                      TypeConverter<Object> converterOverride, Node.NodeType scalarKind) {
        this.field = field;
        this.storageName = storageName;
        this.comments = comments;
        this.indexed = indexed;
        this.id = id;
        this.converterOverride = converterOverride;
        this.genericType = field.getGenericType();
        this.scalarKind = scalarKind;
        field.setAccessible(true);
    }

    /** Read this field from {@code owner}, wrapping reflection failure with the field's identity. */
    public Object get(Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new MappingException("Cannot read field " + describe(), e);
        }
    }

    /**
     * Write {@code value} into this field on {@code owner}, wrapping
     * reflection failure with the field's identity and the attempted value's
     * type.
     */
    public void set(Object owner, Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new MappingException("Cannot write field " + describe()
                    + (value == null ? " with null" : " with " + value.getClass().getSimpleName()), e);
        }
    }

    /** True when this field is scalar-convertible (can be queried/indexed). */
    public boolean isQueryable() {
        return scalarKind != null;
    }

    /** {@code Container.field (stored as "name")} — for error messages. */
    public String describe() {
        return field.getDeclaringClass().getSimpleName() + "." + field.getName()
                + " (stored as \"" + storageName + "\")";
    }
}
