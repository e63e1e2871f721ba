/*
 * Loads one skeletal animation from Bedrock-style JSON text and answers per-bone pose queries at a
 * given time. parse takes the first entry under "animations", works out its length and loop flag,
 * and fills one BoneChannels per bone through parseChannel and readVec. sample wraps or clamps the
 * time and passes each channel to sampleChannel, which blends the keyframes around that time into
 * a new Pose.
 */
package pl.cydaro.playerflair.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.joml.Vector3f;

/**
 * Animacja kostna wczytywana z JSON.
 *
 * <ul>
 *   <li><b>rotation</b> — stopnie → radiany, z odwróconymi osiami X i Z;</li>
 *   <li><b>position</b> — piksele modelu → bloki (÷16), z odwróconą osią X;</li>
 *   <li><b>loop</b> + interpolacja liniowa między klatkami kluczowymi.</li>
 * </ul>
 */
public final class FlairAnimation {

    /**
     * Each channel is keyed by time in seconds and sorted, so sampleChannel can find neighbours
     * with floorEntry and ceilingEntry. A repeated time such as "1" and "1.0" keeps the value read
     * later.
     */
    public static final class BoneChannels {
        final TreeMap<Float, float[]> rotation = new TreeMap<>();
        final TreeMap<Float, float[]> position = new TreeMap<>();
        final TreeMap<Float, float[]> scale = new TreeMap<>();
    }

    /**
     * A channel with no keyframes leaves its default here: zero rotation and position, and scale 1
     * on each axis.
     */
    public static final class Pose {
        public final Vector3f rotation = new Vector3f();
        public final Vector3f position = new Vector3f();
        public final Vector3f scale = new Vector3f(1f, 1f, 1f);
    }

    private final Map<String, BoneChannels> bones = new HashMap<>();
    private final float length;
    private final boolean loop;

    private FlairAnimation(float length, boolean loop) {
        // Lengths below 0.01 s are raised to it, so sample never takes a remainder by zero.
        this.length = Math.max(length, 0.01f);
        this.loop = loop;
    }

    /** Parsuje JSON i zwraca animację (pierwsza z listy {@code animations}). */
    public static FlairAnimation parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject animations = root.getAsJsonObject("animations");
        if (animations == null || animations.isEmpty()) {
            throw new IllegalArgumentException("Brak animacji w pliku");
        }
        // Gson keeps object keys in file order, so this is the first animation as written, and any
        // others are ignored.
        Map.Entry<String, JsonElement> first = animations.entrySet().iterator().next();
        JsonObject anim = first.getValue().getAsJsonObject();

        // Looping is the default. Only a JSON boolean false turns it off; a missing key, a string
        // or a number all leave it on.
        boolean loop = !anim.has("loop") || !anim.get("loop").isJsonPrimitive()
                || !anim.get("loop").getAsJsonPrimitive().isBoolean()
                || anim.get("loop").getAsBoolean();
        // Only a positive animation_length is used. Otherwise the length falls back to the latest
        // keyframe time of any bone, so keys "0", "0.5" and "1.25" give 1.25 s.
        float length = anim.has("animation_length") ? anim.get("animation_length").getAsFloat() : 0f;

        FlairAnimation result = new FlairAnimation(length > 0 ? length : maxKeyframeTime(anim), loop);

        JsonObject bones = anim.getAsJsonObject("bones");
        if (bones != null) {
            for (Map.Entry<String, JsonElement> e : bones.entrySet()) {
                BoneChannels channels = new BoneChannels();
                JsonObject bone = e.getValue().getAsJsonObject();
                parseChannel(bone.get("rotation"), channels.rotation, FlairAnimation::convertRotation);
                parseChannel(bone.get("position"), channels.position, FlairAnimation::convertPosition);
                parseChannel(bone.get("scale"), channels.scale, a -> a);
                // Names are stored lower-cased with Locale.ROOT, so sample finds a bone only when
                // given its lower-case name.
                result.bones.put(e.getKey().toLowerCase(Locale.ROOT), channels);
            }
        }
        return result;
    }

    // Konwersja stopni na radiany z odwróceniem osi X i Z
    private static float[] convertRotation(float[] deg) {
        // Example: [90, 45, 0] degrees becomes (-π/2, π/4, 0) radians.
        return new float[] {
                (float) Math.toRadians(-deg[0]),
                (float) Math.toRadians(deg[1]),
                (float) Math.toRadians(-deg[2])
        };
    }

    /**
     * Example: [16, 8, -4] pixels becomes (-1, 0.5, -0.25) blocks.
     */
    private static float[] convertPosition(float[] px) {
        return new float[] { -px[0] / 16f, px[1] / 16f, px[2] / 16f };
    }

    private static void parseChannel(JsonElement el, TreeMap<Float, float[]> out, UnaryOperator<float[]> convert) {
        if (el == null) return;
        // A bare vector or number is a constant, stored as one keyframe at time 0 so every time
        // samples to it.
        if (el.isJsonArray() || el.isJsonPrimitive()) {
            out.put(0f, convert.apply(readVec(el)));
            return;
        }
        if (!el.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> kf : el.getAsJsonObject().entrySet()) {
            float time;
            try {
                time = Float.parseFloat(kf.getKey());
            } catch (NumberFormatException ex) {
                continue;
            }
            JsonElement val = kf.getValue();
            if (val.isJsonObject()) {
                JsonObject o = val.getAsJsonObject();
                if (o.has("post") || o.has("pre")) { // klatka z pre/post — bierzemy post, a gdy go brak pre
                    val = o.has("post") ? o.get("post") : o.get("pre");
                }
                if (val == null) continue;
            }
            out.put(time, convert.apply(readVec(val)));
        }
    }

    /**
     * Accepts a {"vector": ...} wrapper, a bare number copied to all three axes (scale 2 gives (2,
     * 2, 2)), or an array whose first three entries are read.
     */
    private static float[] readVec(JsonElement el) {
        if (el.isJsonObject() && el.getAsJsonObject().has("vector")) {
            el = el.getAsJsonObject().get("vector");
        }
        if (el.isJsonPrimitive()) {
            float v = asFloat(el);
            return new float[] { v, v, v };
        }
        JsonArray arr = el.getAsJsonArray();
        return new float[] { asFloat(arr.get(0)), asFloat(arr.get(1)), asFloat(arr.get(2)) };
    }

    /**
     * An element that cannot be read as a number becomes 0 instead of aborting the parse.
     */
    private static float asFloat(JsonElement el) {
        try {
            return el.getAsFloat();
        } catch (Exception ex) {
            return 0f;
        }
    }

    /**
     * Only object-form channels carry time keys, so constant channels and non-numeric keys add
     * nothing. The result is 1 s when there are no bones or no positive time.
     */
    private static float maxKeyframeTime(JsonObject anim) {
        float max = 0f;
        JsonObject bones = anim.getAsJsonObject("bones");
        if (bones == null) return 1f;
        for (Map.Entry<String, JsonElement> e : bones.entrySet()) {
            for (String channel : new String[] { "rotation", "position", "scale" }) {
                JsonElement c = e.getValue().getAsJsonObject().get(channel);
                if (c == null || !c.isJsonObject()) continue;
                for (String key : c.getAsJsonObject().keySet()) {
                    try {
                        max = Math.max(max, Float.parseFloat(key));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return max > 0 ? max : 1f;
    }

    /** Próbkuje pozę kości w czasie (liniowa interpolacja). Null gdy kość nie ma animacji. */
    public Pose sample(String boneName, float timeSec) {
        BoneChannels channels = bones.get(boneName);
        if (channels == null) return null;
        // Looping wraps with the remainder, so a 2 s length at 5.5 s gives 1.5 s. Otherwise the
        // time is clamped to the length, holding the last frame.
        float t = loop ? (timeSec % length) : Math.min(timeSec, length);
        Pose pose = new Pose();
        float[] rot = sampleChannel(channels.rotation, t);
        if (rot != null) pose.rotation.set(rot[0], rot[1], rot[2]);
        float[] pos = sampleChannel(channels.position, t);
        if (pos != null) pose.position.set(pos[0], pos[1], pos[2]);
        float[] sc = sampleChannel(channels.scale, t);
        if (sc != null) pose.scale.set(sc[0], sc[1], sc[2]);
        return pose;
    }

    /**
     * Before the first key this returns the first value, and after the last key the last value,
     * with no extrapolation. A time exactly on a key returns that key's stored array.
     */
    private static float[] sampleChannel(TreeMap<Float, float[]> channel, float t) {
        if (channel.isEmpty()) return null;
        Map.Entry<Float, float[]> floor = channel.floorEntry(t);
        Map.Entry<Float, float[]> ceil = channel.ceilingEntry(t);
        if (floor == null) return ceil.getValue();
        if (ceil == null || floor.getKey().equals(ceil.getKey())) return floor.getValue();
        // alpha is the fraction of the way between the two keys. Keys 0 → [0,0,0] and 2 → [4,0,0]
        // at t = 0.5 give alpha 0.25 and [1,0,0].
        float alpha = (t - floor.getKey()) / (ceil.getKey() - floor.getKey());
        float[] a = floor.getValue();
        float[] b = ceil.getValue();
        return new float[] {
                a[0] + (b[0] - a[0]) * alpha,
                a[1] + (b[1] - a[1]) * alpha,
                a[2] + (b[2] - a[2]) * alpha
        };
    }
}
