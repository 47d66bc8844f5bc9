package raltetia.AntiCaps.mlib.data.meta;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.annotations.Comment;
import raltetia.AntiCaps.mlib.data.annotations.Configuration;
import raltetia.AntiCaps.mlib.data.annotations.Convert;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.annotations.Indexed;
import raltetia.AntiCaps.mlib.data.annotations.Named;
import raltetia.AntiCaps.mlib.data.annotations.OnReload;
import raltetia.AntiCaps.mlib.data.annotations.SchemaVersion;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Per-class binding between a Java bean and its stored form: the storage
 * names, indexes, comments, id field, converter overrides and the no-arg
 * constructor, all resolved once at build time, so marshalling is plain
 * field access.
 *
 * <p>Beans are mapped directly by reflection, hence the no-arg-ctor
 * requirement.
 */
@Getter
public class EntityMetamodel<T> {

    /** Reserved document key carrying the schema version. */
    public static final String SCHEMA_KEY = "__schema";

    /** What kind of binding this model builds. */
    public enum Mode {
        ENTITY, CONFIG, POJO
    }

    private final Class<T> type;
    private final Mode mode;
    private final String entityName; // collection/doc name (kebab; @Entity.name wins)
    private final String configFile; // @Configuration value, null otherwise
    private final int schemaVersion; // @SchemaVersion, 0 = unversioned
    private final FieldModel idField; // ENTITY mode: the @Id field, else null
    private final List<FieldModel> fields; // all mapped fields (id included), declaration order
    /**
     * CONFIG mode: the bean's zero-arg {@code @OnReload} methods, made
     * accessible and cached here once; empty in other modes.
     */
    private final List<Method> reloadHooks;
    private final Constructor<T> constructor;

    private EntityMetamodel(Class<T> type, Mode mode, String entityName, String configFile,
                            int schemaVersion, FieldModel idField, List<FieldModel> fields,
                            List<Method> reloadHooks, Constructor<T> constructor) {
        this.type = type;
        this.mode = mode;
        this.entityName = entityName;
        this.configFile = configFile;
        this.schemaVersion = schemaVersion;
        this.idField = idField;
        this.fields = fields;
        this.reloadHooks = reloadHooks;
        this.constructor = constructor;
    }

    /**
     * Resolve a complete model for one class. The full annotation contract is
     * enforced here (everything is fine or it throws with the field name and
     * the rule): abstract, final field, non-scalar {@code @Id} type,
     * storage-name collision — loud failures up front.
     */
    public static <T> EntityMetamodel<T> build(Class<T> type, Mode mode) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers()))
            throw new MappingException(type.getName() + " is abstract/interface - cannot be mapped");

        Constructor<T> ctor;
        try {
            ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new MappingException(type.getName()
                    + " needs a no-arg constructor (Lombok @NoArgsConstructor makes this free)");
        }

        Entity entityAnn = type.getAnnotation(Entity.class);
        Configuration configAnn = type.getAnnotation(Configuration.class);
        if (mode == Mode.ENTITY && entityAnn == null)
            throw new MappingException(type.getName() + " is missing @Entity");
        if (mode == Mode.CONFIG && configAnn == null)
            throw new MappingException(type.getName() + " is missing @Configuration");

        String entityName = entityAnn != null && !entityAnn.name().isEmpty()
                ? entityAnn.name() : kebab(type.getSimpleName());
        String configFile = configAnn != null ? configAnn.value() : null;
        SchemaVersion sv = type.getAnnotation(SchemaVersion.class);
        int schemaVersion = sv != null ? sv.value() : 0;

        List<FieldModel> fields = new ArrayList<>();
        FieldModel idField = null;

        // walk the class hierarchy from the concrete type up, stopping before Object
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods)
                        || f.isSynthetic())
                    continue;
                if (Modifier.isFinal(mods))
                    throw new MappingException("Field " + c.getSimpleName() + "." + f.getName()
                            + " is final - mapped fields must be writable (drop final, or mark the field transient)");

                boolean id = f.isAnnotationPresent(Id.class);
                if (id) {
                    // @Id is only allowed on an ENTITY root, once, with a UUID/String/long type
                    if (mode != Mode.ENTITY)
                        throw new MappingException("@Id on " + f.getName() + " but "
                                + type.getSimpleName() + " is not an @Entity root");
                    if (idField != null)
                        throw new MappingException(type.getName() + " declares more than one @Id");
                    Class<?> idType = f.getType();
                    if (idType != UUID.class && idType != String.class
                            && idType != long.class && idType != Long.class)
                        throw new MappingException("@Id " + f.getName()
                                + " must be UUID, String or long - got " + idType.getSimpleName());
                }

                Named named = f.getAnnotation(Named.class);
                String storageName = named != null ? named.value() : kebab(f.getName());
                if (SCHEMA_KEY.equals(storageName))
                    throw new MappingException("Storage name " + SCHEMA_KEY + " is reserved");

                Comment comment = f.getAnnotation(Comment.class);
                Convert conv = f.getAnnotation(Convert.class);
                TypeConverter<Object> override = null;
                if (conv != null) {
                    try {
                        override = (TypeConverter<Object>)
                                conv.value().getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new MappingException("@Convert converter " + conv.value().getName()
                                + " needs a no-arg constructor", e);
                    }
                }

                /*
                 * Scalar-convertibility, decided once here: non-null is the
                 * query-visible kind; null = structural/opaque (List, Set,
                 * nested bean), never indexable.
                 */
                Node.NodeType kind = scalarKindOf(f.getType());
                boolean indexed = f.isAnnotationPresent(Indexed.class);
                if (indexed && kind == null)
                    throw new MappingException("@Indexed " + f.getName()
                            + " must be a scalar-convertible type (String, number, boolean, enum, UUID, Instant)");

                FieldModel fm = new FieldModel(f, storageName,
                        comment != null ? comment.value() : new String[0],
                        indexed, id, override, kind);
                fields.add(fm);
                if (id)
                    idField = fm;
            }
        }

        if (mode == Mode.ENTITY && idField == null)
            throw new MappingException(type.getName() + " has no @Id field");

        // storage-name collisions across the field set
        Map<String, FieldModel> seen = new LinkedHashMap<>();
        for (FieldModel fm : fields) {
            FieldModel clash = seen.put(fm.getStorageName(), fm);
            if (clash != null)
                throw new MappingException("Storage name collision \"" + fm.getStorageName()
                        + "\" between " + clash.describe() + " and " + fm.describe());
        }

        /*
         * @OnReload hook discovery, CONFIG mode only: the methods declared on
         * the type itself are scanned; each must take no arguments and is
         * made accessible once here.
         */
        List<Method> reloadHooks = new ArrayList<>();
        if (mode == Mode.CONFIG) {
            for (Method m : type.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(OnReload.class))
                    continue;
                if (m.getParameterCount() != 0)
                    throw new MappingException("@OnReload " + m.getName()
                            + " must take no arguments");
                m.setAccessible(true);
                reloadHooks.add(m);
            }
        }

        return new EntityMetamodel<>(type, mode, entityName, configFile, schemaVersion,
                idField, fields, reloadHooks, ctor);
    }

    /**
     * Bean → canonical structural node. The {@code __schema} key is emitted
     * only when {@code @SchemaVersion} is declared and mode isn't POJO.
     */
    public Node toNode(T instance, DataMapper mapper) {
        LinkedHashMap<String, Node> out = new LinkedHashMap<>();
        if (mode != Mode.POJO && schemaVersion > 0)
            out.put(SCHEMA_KEY, Node.of(schemaVersion));
        for (FieldModel fm : fields) {
            Object v = fm.get(instance);
            Node node = fm.getConverterOverride() != null && v != null
                    ? fm.getConverterOverride().serialize(v, mapper)
                    : mapper.toNode(v, fm.getGenericType());
            out.put(fm.getStorageName(), node);
        }
        return Node.map(out);
    }

    /**
     * Populate {@code target} from a document node: known fields are
     * written, missing keys keep the bean default, and unknown keys are
     * returned rather than dropped.
     * @return the unknown remainder (insertion-ordered)
     */
    public Map<String, Node> bind(Node docNode, T target, DataMapper mapper) {
        Map<String, Node> doc = docNode.asMap();
        LinkedHashMap<String, Node> unknown = new LinkedHashMap<>();
        Map<String, FieldModel> byName = new LinkedHashMap<>();
        for (FieldModel fm : fields)
            byName.put(fm.getStorageName(), fm);
        for (Map.Entry<String, Node> e : doc.entrySet()) {
            if (SCHEMA_KEY.equals(e.getKey()))
                continue;
            FieldModel fm = byName.get(e.getKey());
            if (fm == null) {
                unknown.put(e.getKey(), e.getValue());
                continue;
            }
            Object v = fm.getConverterOverride() != null && !e.getValue().isNull()
                    ? fm.getConverterOverride().deserialize(e.getValue(), mapper)
                    : mapper.fromNode(e.getValue(), fm.getGenericType());
            if (v == null && fm.getField().getType().isPrimitive())
                continue; // null into a primitive: keep the bean default
            fm.set(target, v);
        }
        return unknown;
    }

    /** Fresh instance via the cached no-arg constructor. */
    public T newInstance() {
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MappingException("Cannot instantiate " + type.getName(), e);
        }
    }

    /** The stored id of an instance — mlib never generates ids; if it's null, set one, then save. */
    public Object getId(T instance) {
        if (idField == null)
            throw new IllegalStateException(type.getName() + " has no @Id");
        Object id = idField.get(instance);
        if (id == null)
            throw new MappingException("@Id " + idField.describe()
                    + " is null - IDs are never auto-generated, set it before save()");
        return id;
    }

    /** Assign an id to the instance's @Id field, if there is one. */
    public void setId(T instance, Object id) {
        if (idField != null)
            idField.set(instance, id);
    }

    /** Field lookup by storage name, or null when none matches. */
    public FieldModel fieldByStorageName(String name) {
        for (FieldModel fm : fields)
            if (fm.getStorageName().equals(name))
                return fm;
        return null;
    }

    /** The {@code __schema} value found in a stored doc (0 = unversioned). */
    public int readStoredVersion(Node docNode) {
        Node v = docNode.asMap().get(SCHEMA_KEY);
        return v != null && v.is(Node.NodeType.INT) ? v.asInt() : 0;
    }

    /**
     * Scalar-convertibility. Non-null STR/INT/DEC/BOOL means a field of this
     * type can be indexed; null means it's structural (List/Set/nested bean)
     * — not scalar-convertible, and @Indexed on it is a contract violation.
     */
    private static Node.NodeType scalarKindOf(Class<?> t) {
        if (t == String.class || t == UUID.class || t.isEnum() || t == char.class || t == Character.class)
            return Node.NodeType.STR;
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == java.time.Instant.class)
            return Node.NodeType.INT;
        if (t == double.class || t == Double.class || t == float.class || t == Float.class)
            return Node.NodeType.DEC;
        if (t == boolean.class || t == Boolean.class)
            return Node.NodeType.BOOL;
        return null; // List / Set / Map / nested bean: structural, not scalar
    }

    /**
     * {@code PlayerStats} → {@code player-stats}; {@code HTTPHandler} →
     * {@code http-handler} (acronym runs split).
     */
    public static String kebab(String camel) {
        StringBuilder sb = new StringBuilder(camel.length() + 4);
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && (Character.isLowerCase(camel.charAt(i - 1))
                        || (i + 1 < camel.length() && Character.isLowerCase(camel.charAt(i + 1)))))
                    sb.append('-');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
