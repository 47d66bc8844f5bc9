/*
 * Turns a MultiMessage into a node tree and back. Serialization reads the message's text,
 * centering flag, sounds and commands, builds a node for each part, and stores the sound and
 * command lists as maps keyed by position. Deserialization does not read those nodes itself. It
 * writes the node back out as YAML into a staging configuration and hands that section to the
 * MultiMessage constructor. The key names built here are therefore the ones that constructor must
 * find when it reads the section.
 */
package raltetia.AntiCaps.mlib.data.convert.messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import raltetia.AntiCaps.mlib.classes.MamlConfiguration;
import raltetia.AntiCaps.mlib.classes.messages.MultiMessage;
import raltetia.AntiCaps.mlib.classes.messages.SendableCommand;
import raltetia.AntiCaps.mlib.classes.messages.SendableSound;
import raltetia.AntiCaps.mlib.classes.messages.text.SendableMessage;
import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.yaml.YamlEmitter;
import raltetia.AntiCaps.mlib.data.yaml.YamlPort;
import raltetia.AntiCaps.mlib.main.MLib;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Converts a {@link MultiMessage} as a {@code text / centered / sounds / commands}
 * block.
 *
 * <p>A message that is not centered and has no sounds or commands collapses to
 * its bare text.</p>
 *
 * <p>{@link #deserialize(Node, DataMapper)} emits the node as YAML under a
 * {@code value} key into a throwaway {@link MamlConfiguration} and builds the
 * {@link MultiMessage} from that section.</p>
 */
public class MultiMessageConverter implements TypeConverter<MultiMessage> {

	/**
	 * Key that wraps the node during staging, and the path passed to MultiMessage so that it finds
	 * the node again.
	 */
	private static final String STAGING_ROOT = "value";

	/**
	 * Used only to construct the staging MamlConfiguration.
	 */
	private final MLib lib;

	/**
	 * @param lib the lib instance backing the throwaway staging config
	 */
	public MultiMessageConverter(MLib lib) {
		this.lib = lib;
	}

	@Override
	public Class<MultiMessage> type() {
		return MultiMessage.class;
	}

	@Override
	public Node serialize(MultiMessage value, DataMapper mapper) {
		SendableMessage message = value.getMessage();
		Node text = textNode(message);
		// A null message counts as not centered; textNode turns it into a null node.
		boolean centered = message != null && message.isCentered();
		List<Node> sounds = soundNodes(value.getSound());
		List<Node> commands = commandNodes(value.getCommand());

		// Shortest form: for example, one uncentered line with no sounds or commands serializes as
		// just that string node, not as a map.
		if (!centered && sounds.isEmpty() && commands.isEmpty())
			return text;

		// Insertion order fixes the output key order: text, centered, sounds, then commands.
		LinkedHashMap<String, Node> out = new LinkedHashMap<>();
		out.put("text", text);
		if (centered)
			out.put("centered", Node.of(true));
		if (!sounds.isEmpty())
			out.put("sounds", indexed(sounds));
		if (!commands.isEmpty())
			out.put("commands", indexed(commands));
		return Node.map(out);
	}

	@Override
	public MultiMessage deserialize(Node node, DataMapper mapper) {
		return new MultiMessage(stage(node), "", STAGING_ROOT);
	}

	// ---- staging ----

	private MamlConfiguration stage(Node node) {
		// Wrapping the node under one key means a bare string or list node still loads as a keyed
		// section, e.g. a string becomes value: <string>.
		LinkedHashMap<String, Node> wrapper = new LinkedHashMap<>();
		wrapper.put(STAGING_ROOT, node);

		MamlConfiguration staged = new MamlConfiguration(lib);
		try {
			// No comments are emitted, and any YAML load failure is rethrown as a
			// MappingException.
			staged.loadFromString(YamlEmitter.emit(Node.map(wrapper), YamlPort.CommentSource.NONE));
		} catch (InvalidConfigurationException e) {
			throw new MappingException("Cannot read this value as a MultiMessage", e);
		}
		return staged;
	}

	// ---- emission ----

	private Node textNode(SendableMessage message) {
		if (message == null)
			return Node.ofNull();

		List<String> lines = message.getRawMessages();
		// Text not written as a list is emitted from its first raw line only; with no lines at all
		// it becomes a null node.
		if (!message.wasList()) {
			if (lines.isEmpty())
				return Node.ofNull();
			return Node.of(lines.get(0));
		}

		// List form keeps every raw line in order, so a one-line list stays a list rather than
		// collapsing to a string.
		List<Node> out = new ArrayList<>(lines.size());
		for (String line : lines)
			out.add(Node.of(line));
		return Node.list(out);
	}

	/**
	 * Builds one {@code type / volume / pitch / delay} entry per
	 * {@link SendableSound.SoundTag}; the delay is left out when zero.
	 */
	private List<Node> soundNodes(SendableSound sound) {
		// An empty result makes serialize leave out the sounds key entirely.
		List<Node> out = new ArrayList<>();
		if (sound == null)
			return out;

		for (SendableSound.SoundTag tag : sound.getSounds()) {
			LinkedHashMap<String, Node> entry = new LinkedHashMap<>();
			entry.put("type", Node.of(tag.getName()));
			entry.put("volume", Node.of(tag.getVolume()));
			entry.put("pitch", Node.of(tag.getPitch()));
			if (tag.getDelay() != 0)
				entry.put("delay", Node.of(tag.getDelay()));
			out.add(Node.map(entry));
		}
		return out;
	}

	/**
	 * Builds one {@code command / executor / delay} entry per
	 * {@link SendableCommand.CommandTag}; the delay is left out when zero.
	 */
	private List<Node> commandNodes(SendableCommand command) {
		// An empty result makes serialize leave out the commands key entirely.
		List<Node> out = new ArrayList<>();
		if (command == null)
			return out;

		for (SendableCommand.CommandTag tag : command.getCommands()) {
			LinkedHashMap<String, Node> entry = new LinkedHashMap<>();
			entry.put("command", Node.of(tag.getCommand()));
			entry.put("executor", Node.of(tag.getExecutor()));
			if (tag.getDelay() != 0)
				entry.put("delay", Node.of(tag.getDelay()));
			out.add(Node.map(entry));
		}
		return out;
	}

	/**
	 * Turns a list into a map keyed by position as strings, e.g. [a, b] becomes {"0": a, "1": b};
	 * this is the shape written under sounds and commands.
	 */
	private Node indexed(List<Node> entries) {
		LinkedHashMap<String, Node> out = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++)
			out.put(String.valueOf(i), entries.get(i));
		return Node.map(out);
	}

}
