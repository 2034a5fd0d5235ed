/*
 * Reads a gateway inventory XML document into an object model of gateways, devices, device
 * endpoints (Application2), clusters, groups, scenes, schedules and locations, and then lets
 * callers edit part of that model. fromDocument builds the model in a fixed order. Bindings are
 * first queued per endpoint and are linked only after every device and group exists. Afterwards
 * the configuration and locations subtrees are moved into a new config-update document. Editing
 * methods call checkEditable, change both the model objects and their DOM elements, and set the
 * dirty flag. toXmlBytes serializes that config-update document.
 */
package app.inventory2;

import android.util.Base64;

import com.slv.smarthome.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import app.actions.ModeActionsStore;
import app.cluster.ControlItem;
import app.device2.ServiceLocator;
import app.gateway.GatewayStore;
import app.util.ElementIterable;
import app.util.NumberParser;
import app.util.ValueFormatter;
import app.util.XmlAttributes;
import color.EnvironmentIcons;
import datatypes.Bitmap16;
import datatypes.DataType;
import datatypes.Enum16;
import datatypes.Enum8;
import datatypes.OctetString;
import datatypes.Pair2;
import datatypes.UInt16;
import de.brileno.smarthome.data.IasCieDevice;
import logging.Log2;
import net.renvatec.FramedEnvelope;
import util.Preconditions;
import zigbee.command.InputConfigCodec;

/**
 * Nested objects hold a reference back to the owning inventory. They use it for editability
 * checks, for lookups and for the dirty flag.
 */
public class Inventory {

	/**
	 * Shared by every parse. parseStream overwrites it. fromDocument and parseZigbeeNetwork return
	 * early while it is null. fromDocument calls clearAll on it before any gateway is read.
	 */
	public static DatabaseCleaner databaseCleaner;

	/**
	 * Editing methods keep this list in step with the location children of locationsNode.
	 * addLocation, removeLocation and moveLocation change both at the same index.
	 */
	public final List<Location> locations = new LinkedList<Location>();
	public final List<Schedule> schedules = new LinkedList<Schedule>();
	/**
	 * One entry per zigbee element of each gateway, in document order.
	 */
	public final List<Inventory.ZigbeeNetwork> zigbeeNetworks = new LinkedList<Inventory.ZigbeeNetwork>();
	/**
	 * Searched linearly by id or by address16. When values repeat, the earliest group wins.
	 */
	public final List<Inventory.Group> groups = new LinkedList<Inventory.Group>();
	public final List<Inventory.Scene> scenes = new LinkedList<Inventory.Scene>();

	/**
	 * Sorted once, after all gateways are read, by the comparator in fromDocument. addDevice only
	 * appends and does not sort again.
	 */
	public final List<Device> devices = new LinkedList<Device>();
	/**
	 * A later device with the same id replaces the map entry, but both devices stay in the devices
	 * list.
	 */
	public final Map<Integer, Device> devicesById = new HashMap<Integer, Device>();
	/**
	 * Only devices that have an address64 are entered here. DeviceBinding targets and
	 * findApplicationByAddress rely on this map.
	 */
	public final Map<Long, Device> devicesByAddress = new HashMap<Long, Device>();

	/**
	 * After createDocument, configurationNode and locationsNode are the adopted children of the
	 * config-update root of document. schedulesNode sits inside configurationNode.
	 */
	public Node configurationNode;
	public Node schedulesNode;
	public Node locationsNode;
	public Document document;

	/**
	 * Counted once at the end of fromDocument using Device.hasConfiguration. Later edits do not
	 * update it.
	 */
	public int unconfiguredCount;
	public final boolean editable;
	public final long timestamp;
	/**
	 * Set by editing methods after they change the model and the DOM. While both dirty and
	 * saveLocked are true, checkEditable refuses further edits.
	 */
	public boolean dirty;
	public boolean saveLocked;

	/**
	 * parseIasCie replaces this handler when a warning-actions block parses successfully.
	 */
	public IasCieHandler ias = new IasCieHandler();

	/**
	 * The timestamp is 0 and the inventory is not editable, so every editing method throws in
	 * checkEditable.
	 */
	public Inventory() {
		this.timestamp = 0L;
		this.editable = false;
	}

	public Inventory(boolean editable, long timestamp) {
		this.editable = editable;
		this.timestamp = timestamp;
	}

	/**
	 * Passes its arguments on in parseStream's parameter order, with snapshot and what swapped.
	 * snapshot becomes the inventory timestamp.
	 */
	public static Inventory parse4(InputStream data, Cancellable callback, int what, long snapshot, DatabaseCleaner databaseCleaner) {
		return parseStream(data, callback, snapshot, what, databaseCleaner);
	}

	/**
	 * Any failure while building or reading the document is logged and yields null rather than an
	 * exception. The given cleaner replaces the static one for later parses too.
	 */
	public static Inventory parseStream(InputStream data, Cancellable callback, long date, int what, DatabaseCleaner databaseCleaner) {
		Inventory.databaseCleaner = databaseCleaner;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Turning off external general and parameter entities stops entity declarations from
			// pulling outside content into the parse. If the factory rejects either feature,
			// parsing continues with the factory defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not every parser supports these features
		}
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(data);
			return fromDocument(document, callback, date, what);
		} catch (Exception e) {
			Log2.error("si.Inventory", "XML simple-inventory parsing failed", e);
			return null;
		}
	}

	/**
	 * The snapshot's serial becomes the inventory timestamp.
	 */
	public static Inventory parseEntry(GatewayStore.InventorySnapshot data, Cancellable callback, int what, DatabaseCleaner databaseCleaner) {
		return parseStream(data.openStream(), callback, data.serial, what, databaseCleaner);
	}

	/**
	 * The order of steps matters. Scenes are parsed before configuration, because schedules look
	 * up their scene references with getSceneOrThrow. Locations come after the gateways, because
	 * they consume the applications map filled while devices are parsed. Bindings are resolved
	 * last, so every target device and group already exists. Each cancellation checkpoint and any
	 * exception yields null.
	 */
	public static Inventory fromDocument(Document document, Cancellable callback, long date, int what) {
		Element root;
		if (callback != null && callback.isCancelled()) {
			return null;
		}
		// The static databaseCleaner is set by parseStream. Calling this without it ever being set
		// returns null.
		if (databaseCleaner == null) {
			return null;
		}

		// Keyed by device id and endpoint. parseApplication fills it, and assignDevicesToLocation
		// removes each entry it attaches to a location.
		final Map<EndpointKey, Application2> applications = new HashMap<EndpointKey, Application2>();
		Log2.info("si.Inventory", String.format(Locale.ENGLISH, "Parse %d", date));
		try {
			root = document.getDocumentElement();
			// bit 0 of "what": editable inventory
			Inventory result = new Inventory((what & 1) != 0, date);
			result.initNodes(document);

			// Runs before any gateway is read. It is not undone when the parse is later cancelled
			// or fails.
			databaseCleaner.clearAll();

			for (Element network : new ElementIterable(root, "gateway")) {
				result.parseZigbeeNetwork(network, applications, what);
			}
			// Devices without an address64 sort first. Among those, devices with an address32 come
			// first, ordered by address32, then devices with neither address, ordered by id.
			// Devices with an address64 are ordered by it, with the sign bit masked. Example: id 9
			// with no addresses, id 4 with address32 0x20 and id 2 with address64 0x10 end up in
			// the order 4, 9, 2.
			Collections.sort(result.devices, new Comparator<Device>() {
				@Override
				public int compare(Device lhs, Device rhs) {
					if (lhs.address64 == null && rhs.address64 == null) {
						if (lhs.address32 == null && rhs.address32 == null) {
							return compareIds(lhs.id, rhs.id);
						} else
							if (lhs.address32 != null && rhs.address32 != null) {
								return compareIds(lhs.address32, rhs.address32);
							} else
								if (lhs.address32 != null) {
									return -1;
								} else {
									return 1;
								}
					} else
						if (lhs.address64 != null && rhs.address64 != null) {
							return compareAddresses(lhs.address64, rhs.address64);
						} else
							if (lhs.address64 == null) {
								return -1;
							} else
								if (rhs.address64 == null) {
									return 1;
								} else {
									return 0;
								}
				}
			});

			// Cancellation is checked only between phases, so a phase that has started always runs
			// to its end.
			if (callback != null && callback.isCancelled()) {
				return null;
			}

			for (Element scenesElem : new ElementIterable(root, "scenes")) {
				for (Element scene : new ElementIterable(scenesElem, "scene")) {
					result.parseScene(scene, result);
				}
			}

			if (callback != null && callback.isCancelled()) {
				return null;
			}

			// Only the first configuration element is read. Any further ones are ignored, and the
			// same holds for locations below.
			ElementIterable cfgElems = new ElementIterable(root, "configuration");
			if (cfgElems.size() > 0) {
				result.parseConfiguration(cfgElems.get(0), applications);
			}
			if (callback != null && callback.isCancelled()) {
				return null;
			}
			ElementIterable locs = new ElementIterable(root, "locations");
			if (locs.size() > 0) {
				result.parseLocations(locs.get(0), applications);
			}

			// Moves the configuration and locations subtrees into a new document. From here on,
			// edits and toXmlBytes work on that config-update document, not on the parsed one.
			result.document = result.createDocument();
			// Runs after every device, application and group has been created, so pending bindings
			// can find their targets.
			result.resolveBindings();
			int unconfigured = 0;
			for (Device device : result.devices) {
				if (!device.hasConfiguration()) {
					unconfigured++;
				}
			}
			result.unconfiguredCount = unconfigured;
			Log2.info("si.Inventory", String.format(Locale.ENGLISH, "Parse end %d", date));
			return result;
		} catch (Exception e) {
			Log2.error("si.Inventory", "XML simple-inventory parsing failed", e);
			return null;
		}
	}

		public final void parseConfiguration(Element config, Map<EndpointKey, Application2> applications) {
			for (Element device : new ElementIterable(config, "device")) {
				parseDeviceDescription(device);
			}
			for (Element schedules : new ElementIterable(config, "schedules")) {
				parseSchedules(schedules);
			}
			parseIasCie(config);
		}

		public final void parseDevice(Element self, ZigbeeNetwork network, Map<EndpointKey, Application2> applications, int what, long time) {
			int id = XmlAttributes.getIntAttribute(self, "id");
			Short address16 = XmlAttributes.findShortAttribute(self, "address16");
			Integer address32 = XmlAttributes.findIntAttribute(self, "address32");
			Long address64 = XmlAttributes.findLongAttribute(self, "address64");
			String manufacturerString = self.getAttribute("manufacturer");
			short manufacturer = (short) 0;
			// getAttribute returns an empty string for a missing attribute, so a device without a
			// manufacturer attribute keeps 0.
			if (manufacturerString != null && !manufacturerString.isEmpty()) {
				manufacturer = NumberParser.parseShort(manufacturerString);
			}
			// The trimmed strings feed Device.getName, which treats an empty vendor, model or
			// location as absent.
			String vendor = self.getAttribute("vendor").trim();
			String model = self.getAttribute("model").trim();
			String location = self.getAttribute("location").trim();
			String date = self.getAttribute("date").trim();
			String build = self.getAttribute("build").trim();
			Byte status = XmlAttributes.findByteAttribute(self, "commissioning-status");
			// A fresh TimeState has state 0, so its evaluate returns false for error, status check
			// and time check until state bits are set.
			TimeState timeState = new TimeState();

			Device device = new Device(id, network, address16, address32, address64, manufacturer, vendor, model, location, status, date, build, timeState, this);
			// The device is registered before its applications are parsed. Applications attach to
			// the Device object itself.
			this.addDevice(device);

			for (Element application : new ElementIterable(self, "application")) {
				parseApplication(applications, device, application, what, 0L);
			}

			// bit 1 of "what": configure the IAS CIE input attributes
			if ((what & 2) != 0) {
				// This runs only after all application elements of the device are parsed, because
				// it reads their stored cluster attributes.
				configureIasBindings(device);
			}
		}

		/**
		 * Descriptions for unknown device ids, and for endpoints the device does not have, are
		 * skipped without a log. A non-numeric load attribute makes Integer.parseInt throw, and
		 * fromDocument then returns null.
		 */
		public final void parseDeviceDescription(Element self) {
			int deviceId = XmlAttributes.getIntAttribute(self, "id");
			String name = self.getAttribute("description");
			Device device = devicesById.get(deviceId);
			if (device == null) {
				return;
			}
			// The description element is kept so that later renames and load changes write back
			// into it.
			device.info = new Device.DeviceInfo(name, self);
			for (Element application : new ElementIterable(self, "application")) {
				byte endpoint = XmlAttributes.getByteAttribute(application, "endpoint");

				String desc = application.getAttribute("description");
				Application2.ApplicationInfo info = new Application2.ApplicationInfo(desc, application);
				String load = application.getAttribute("load");
				// An empty load attribute leaves info.load null, so getLoadType and
				// getIconResource fall back to the application type.
				if (load.length() > 0) {
					info.load = Integer.parseInt(load);
				}

				// The endpoint map is a raw Map, hence the cast. A description for an endpoint of
				// an unsupported profile finds nothing and is dropped.
				Application2 app = (Application2) Device.getApplicationsByEndpoint(device).get(endpoint);
				if (app == null) {
					continue;
				}
				app.info = info;
			}
		}

		public void addDevice(Device result) {
			devices.add(result);
			devicesById.put(result.id, result);
			if (result.address64 != null) {
				devicesByAddress.put(result.address64, result);
			}
		}

		/**
		 * Each application resolves its pending list once. The list is then set to null, so
		 * calling this again adds nothing.
		 */
		public final void resolveBindings() {
			for (Device device : devices) {
				for (Application2 app : device.applications) {
					app.resolvePendingBindings(this);
				}
			}
		}

		/**
		 * Removing the key lets an endpoint join only the first location that names it. Later
		 * references, and references to unknown or unsupported endpoints, are ignored without a
		 * log.
		 */
		public final void assignDevicesToLocation(Location loc, Iterable<Element> devices, Map<EndpointKey, Application2> applications) {
			for (Element elem : devices) {
				int id = XmlAttributes.getIntAttribute(elem, "id");
				byte endpoint = XmlAttributes.getByteAttribute(elem, "endpoint");
				EndpointKey key = new EndpointKey(id, endpoint);
				Application2 app = applications.get(key);
				if (app != null) {
					applications.remove(key);
					Location.attachDevice(loc, app, elem);
				}
			}
		}

		/**
		 * The location element itself becomes the Location's DOM node, so edits write into the
		 * subtree that createDocument later adopts.
		 */
		public final void parseLocation(Element location, Map<EndpointKey, Application2> applications) {
			short id = XmlAttributes.getShortAttribute(location, "id");
			byte environment = XmlAttributes.getByteAttribute(location, "environment");
			String description = location.getAttribute("description");
			Location result = new Location(id, environment, description, location, this);
			Iterable<Element> devices = new ElementIterable(location, "device");
			assignDevicesToLocation(result, devices, applications);
			locations.add(result);
		}

		public final void parseLocations(Element elem, Map<EndpointKey, Application2> applications) {
			for (Element location : new ElementIterable(elem, "location")) {
				parseLocation(location, applications);
			}
		}

		/**
		 * Works only on an editable inventory. The new element and the model object go to the same
		 * index in locationsNode and in locations. environment is written as two hex digits (byte
		 * -2 becomes 0xfe) and id in decimal. Duplicate ids are not checked; nextFreeLocationId
		 * gives an unused one.
		 */
		public Location addLocation(short id, short index, String description, byte environment) {
			checkEditable();
			Document document = this.document;
			Element location = document.createElement("location");
			location.setAttribute("id", String.format(Locale.ENGLISH, "%d", id));
			location.setAttribute("description", description);
			location.setAttribute("environment", String.format("0x%02x", environment));
			XmlAttributes.insertChildAt(locationsNode, location, index);
			Location loc2 = new Location(id, environment, description, location, this);
			locations.add(index, loc2);
			dirty = true;
			return loc2;
		}

		/**
		 * The gateway's id is used as the PAN id for all its zigbee children. Each zigbee child
		 * becomes its own ZigbeeNetwork with its own id and address64. Its groups are read after
		 * its devices, so group members resolve only to devices from this zigbee element or
		 * earlier ones.
		 */
		public final void parseZigbeeNetwork(Element network, final Map<EndpointKey, Application2> applications, int what) {
			if (databaseCleaner == null) {
				return;
			}

			short panId = XmlAttributes.getShortAttribute(network, "id");
			Iterable<Element> zigbee = new ElementIterable(network, "zigbee");
			for (Element elem : zigbee) {
				short status = XmlAttributes.getShortAttribute(elem, "id");
				Long address64 = XmlAttributes.findLongAttribute(elem, "address64");

				ZigbeeNetwork gw = new ZigbeeNetwork(status, address64, panId);
				zigbeeNetworks.add(gw);

				for (Element device : new ElementIterable(elem, "device")) {
					parseDevice(device, gw, applications, what, 0L);
				}

				for (Element group : new ElementIterable(elem, "group")) {
					parseGroup(group, panId, status);
				}
			}
		}

		/**
		 * Members are resolved by device id and endpoint to applications that are already parsed.
		 * An unknown device or endpoint is logged and skipped. The group is added even if no
		 * member resolves.
		 */
		public final void parseGroup(Element schedules, short PANid, short stack_id) {
			short address16 = XmlAttributes.getShortAttribute(schedules, "address16");
			String description = schedules.getAttribute("description");
			int id = XmlAttributes.getIntAttribute(schedules, "id");
			final Group group = new Group(this, id, address16, description);

			for (Element ep : new ElementIterable(schedules, "device")) {
				int deviceId = XmlAttributes.getIntAttribute(ep, "id");
				byte endpoint = XmlAttributes.getByteAttribute(ep, "endpoint");
				final Device deviceObj = devicesById.get(deviceId);
				if (deviceObj == null) {
					Log2.warn("si.Inventory", "Group: ignoring reference to non-existing device");
					continue;
				}
				final Application2 appObj = deviceObj.findApplicationByEndpoint(endpoint);
				if (appObj == null) {
					Log2.warn("si.Inventory", "Group: ignoring reference to non-existing endpoint");
					continue;
				}
				group.members.add(appObj);
			}

			groups.add(group);
		}

		/**
		 * The default handler is bound to this inventory even when there is no ias-cie element.
		 * With two or more ias-cie elements, nothing else is read. For a single element, device
		 * entries load into each referenced application's data and the element is parsed into the
		 * handler. Each settings/warning-actions block is then tried in a fresh handler, and the
		 * last one whose parse returns true becomes ias.
		 */
		public final void parseIasCie(Element parentNode) {
			this.ias.initInventory(this);
			ElementIterable iasCieNodeIt = new ElementIterable(parentNode, "ias-cie");
			if (iasCieNodeIt.size() > 1)
				return;
			for (Element iasCieNode : iasCieNodeIt) {
				for (Element inOutDevice : new ElementIterable(iasCieNode, "device")) {
					// Entries missing id or endpoint, or naming an application that does not
					// exist, are skipped.
					Application2 ed = findApplicationFor(inOutDevice);
					if (ed == null)
						continue;
					ed.data.load(inOutDevice);
				}

				ElementIterable settingsIt = new ElementIterable(iasCieNode, "settings");
				IasCieHandler act = this.ias;

				act.parse(iasCieNodeIt.get(0));

				findIasCieEndpoint();
				for (Element settingsNode : settingsIt) {

					for (Element actions : new ElementIterable(settingsNode, "warning-actions")) {
						IasCieHandler ac2 = new IasCieHandler();
						ac2.initInventory(this);
						if (ac2.parse(actions))
							act = ac2;
					}
					if (act != ias) this.ias = act;
				}

			}
		}

		/**
		 * Returns false and leaves the device untouched when the application lacks the cluster or
		 * either attribute 0 or 1. Once both exist it returns true even if decoding fails. In that
		 * case inputConfigs becomes null and inputConfigFailed is set, while inputDescriptors
		 * keeps whatever parseConfigs had already added. Attribute 0 supplies the value bytes and
		 * attribute 1 the descriptor bytes.
		 */
		public final boolean applyIasCieAttributes(Device result, Application2 application) {
			Cluster cluster = application.getInputCluster((short) -1024);
			if (cluster == null) {
				return false;
			}
			DataType inputValue = cluster.getAttribute((short) 0);
			DataType inputConfig = cluster.getAttribute((short) 1);
			if (inputValue == null || inputConfig == null) {
				return false;
			}
			// The flag and fresh containers are set before decoding, so a failed decode still
			// leaves inputConfigPresent true.
			result.inputConfigPresent = true;
			result.inputConfigs = new HashMap<Byte, InputConfigCodec.Config>();
			result.inputDescriptors = new LinkedList<InputConfigCodec.InputDescriptor>();
			try {
				// both attributes have to be octet strings
				if (inputValue.getTypeId() != 0x48 || inputConfig.getTypeId() != 0x48) {
					throw new RuntimeException("M7B Input attributes invalid");
				}
				OctetString configValue = (OctetString) inputValue;
				OctetString descValue = (OctetString) inputConfig;
				byte[] values = configValue.getValue();
				byte[] configs = descValue.getValue();
				InputConfigCodec.parseConfigs(ByteBuffer.wrap(values), ByteBuffer.wrap(configs), result.inputConfigs, result.inputDescriptors);
			} catch (RuntimeException e) {
				result.inputConfigs = null;
				result.inputConfigFailed = true;
			}
			return true;
		}

		/**
		 * Only the first application that has the cluster with both attributes is used. Later
		 * applications of the device are not examined.
		 */
		public final void configureIasBindings(Device device) {
			for (Application2 application : device.applications) {
				if (applyIasCieAttributes(device, application)) {
					break;
				}
			}
		}

		public Application2 findApplication(int deviceId, byte endpoint) {
			Device device = devicesById.get(deviceId);
			if (device == null) {
				return null;
			}
			return device.findApplicationByEndpoint(endpoint);
		}

		/**
		 * If either attribute is missing the result is null rather than an exception.
		 */
		public Application2 findApplicationFor(Element e) {
			Integer deviceId = XmlAttributes.findIntAttribute(e, "id");
			Byte endpoint = XmlAttributes.findByteAttribute(e, "endpoint");
			if (deviceId == null || endpoint == null) {
				return null;
			}
			return findApplication(deviceId, endpoint);
		}

		/**
		 * Only devices that had an address64 attribute can be found this way.
		 */
		public Application2 findApplicationByAddress(long address, byte endpoint) {
			Device device = findDeviceByAddress(address);
			if (device == null) {
				return null;
			}
			return device.findApplicationByEndpoint(endpoint);
		}

		/**
		 * Walks devices in their sorted order and returns the first application of a coordinator
		 * device (address64 equal to its network's) that has input cluster 0x0501. Returns null
		 * when there is none.
		 */
		public Application2 findIasCieEndpoint() {
			for (Device device : devices) {
				if (!device.isCoordinatorDevice()) {
					continue;
				}
				for (Application2 application : device.applications) {
					for (Cluster cluster : application.inputClusters.values()) {
						if (cluster.id == 0x0501) {
							return application;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Returns the first application of the device with output cluster 0x0501, or null.
		 */
		public Application2 findIasZoneOutput(Device device) {
			for (Application2 application : device.applications) {
				for (Cluster cluster : application.outputClusters.values()) {
					if (cluster.id == 0x0501) {
						return application;
					}
				}
			}
			return null;
		}

		public Device findDeviceByAddress(long address64) {
			return devicesByAddress.get(address64);
		}

		/**
		 * Returns the first application of the device with input cluster 0x0500, or null.
		 */
		public Application2 findIasZoneInput(Device device) {
			for (Application2 application : device.applications) {
				for (Cluster cluster : application.inputClusters.values()) {
					if (cluster.id == 0x0500) {
						return application;
					}
				}
			}
			return null;
		}

		/**
		 * Each attributes child names a device and an endpoint and carries Base64 text of packed
		 * cluster records. The device may be unknown (null); that affects only the color-control
		 * branch. An endpoint entry is added to the scene even when none of its records decode.
		 */
		public final void parseScene(Element scene, Inventory inventory) {
			String name = scene.getAttribute("description");
			int group = XmlAttributes.getIntAttribute(scene, "group");
			int id = XmlAttributes.getIntAttribute(scene, "id");
			byte sceneId = XmlAttributes.getByteAttribute(scene, "sceneid");
			short transition = XmlAttributes.getShortAttribute(scene, "transition");
			final Scene theScene = new Scene(this, id, name, group, sceneId, transition);
			for (Element clusters : new ElementIterable(scene, "attributes")) {
				int deviceId = XmlAttributes.getIntAttribute(clusters, "deviceid");
				byte endpoint = XmlAttributes.getByteAttribute(clusters, "endpoint");
				byte[] values = XmlAttributes.decodeBase64Text(clusters);
				final List<Scene.SceneCluster> result = new LinkedList<Scene.SceneCluster>();

				parseSceneAttributes(theScene, deviceId, endpoint, values, result, inventory.findDevice(deviceId));

				theScene.endpoints.add(new Scene.SceneEndpoint(deviceId, endpoint, result));
			}
			scenes.add(theScene);
		}

		/**
		 * Reads little-endian records, each a 2-byte cluster id, a 1-byte length and that many
		 * bytes. Example: bytes 06 00 01 01 give cluster 6 with length 1 and the value byte 01. A
		 * truncated header or body ends the loop and drops any trailing bytes. A record that fails
		 * to decode is logged and skipped, and later records are still read.
		 */
		public final void parseSceneAttributes(Scene scene, int deviceId, byte endpoint, byte[] values, List<Scene.SceneCluster> result, Device device) {
			ByteBuffer buffer = ByteBuffer.wrap(values);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			while (buffer.remaining() > 0) {
				if (buffer.remaining() < 3) {
					break;
				}
				short clusterId = buffer.getShort();
				// Masking with 0xff keeps lengths from 128 to 255 positive.
				int clusterSize = buffer.get() & 0xff;
				if (buffer.remaining() < clusterSize) {
					break;
				}
				// duplicate() is taken before the outer position moves, so the copy starts at this
				// record's body. Its limit confines decoding to clusterSize bytes, and the outer
				// buffer then jumps to the next header whatever the decoder consumes. duplicate()
				// resets byte order to big-endian, which is why the order is set again.
				ByteBuffer clusterBuffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
				((Buffer) clusterBuffer).limit(clusterBuffer.position() + clusterSize);
				((Buffer) buffer).position(buffer.position() + clusterSize);

				try {

					// Stays empty for clusters other than 6, 8, 0x0102 and 0x0300, and for
					// color-control sizes not handled below. Such a record still yields a
					// SceneCluster.
					Map<Short, DataType> currentValues = new HashMap<Short, DataType>();

					switch (clusterId) {
					case 6: {/*
							 * off/on cluster
							 */
						DataType theValue = DataType.decode((byte) 0x10, sliceBuffer(clusterBuffer, 1));
						currentValues.put((short) 0, theValue);
						break;
					}
					case 8: {/*
							 * Level Control cluster
							 */
						DataType theValue = DataType.decode((byte) 0x20, sliceBuffer(clusterBuffer, 1));
						currentValues.put((short) 0, theValue);
						break;
					}
					case 0x0102: {/*
										 * Window covering cluster
										 */

						DataType theValue1 = DataType.decode((byte) 0x20, sliceBuffer(clusterBuffer, 1));
						currentValues.put((short) 8, theValue1);
						// Both values are one byte each, for attributes 8 and 9. If clusterSize is
						// 1, this second slice throws BufferUnderflowException, and the whole
						// record is logged and dropped.
						DataType theValue2 = DataType.decode((byte) 0x20, sliceBuffer(clusterBuffer, 1));
						if (theValue2 != null) {
							currentValues.put((short) 9, theValue2);
						}

						break;
					}
					case 0x0300: {/*
										 * Color control cluster
										 */

						DataType theValue;
						short color = 0;
						// The device's own stored attribute 0x400a of its color-control input
						// cluster decides how the short records below are read. An unknown device,
						// endpoint, cluster or attribute leads to the value 0.
						if(device != null && device.findApplicationByEndpoint(endpoint) != null
						&&device.findApplicationByEndpoint(endpoint).inputClusters.get((short) 0x0300)!=null
						&& device.findApplicationByEndpoint(endpoint).inputClusters.get((short) 0x0300).attributes.get((short) 0x400a) != null)
						{
							theValue = (device.findApplicationByEndpoint(endpoint).inputClusters.get((short) 0x0300).getAttribute((short) 0x400a));
						} else  {
							//Fallback
							theValue = new Bitmap16((short) 0);
						}
						// the color mode is a 16 bit bitmap
						if(theValue != null && theValue.getTypeId() == 0x19){
							color = ((Bitmap16) theValue).getValue();
						}
						Log2.debug("Test", Integer.toString(color));

						// A 13-byte record holds eight values of 2, 2, 2, 1, 1, 1, 2 and 2 bytes
						// (2+2+2+1+1+1+2+2 = 13). They go to attributes 3, 4, 0x4000, 1, 0x4002,
						// 0x4003, 0x4004 and 7, in that order.
						if (clusterSize == 13){

							DataType theValue3= DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (theValue3 != null) {
								currentValues.put((short) 3, theValue3);
							}
							DataType theValue4 = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (theValue4 != null) {
								currentValues.put((short) 4, theValue4);
							}
							DataType theValue5 = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (theValue5 != null) {
								currentValues.put((short) 0x4000, theValue5);
							}
							DataType theValue6 = DataType.decode((byte) 0x20, sliceBuffer(clusterBuffer, 1));
							if (theValue6 != null) {
								currentValues.put((short) 0x0001, theValue6);
							}
							DataType theValue7 = DataType.decode((byte) 0x20, sliceBuffer(clusterBuffer, 1));
							if (theValue7 != null) {
								currentValues.put((short) 0x4002, theValue7);
							}
							DataType theValue8 = DataType.decode((byte) 0x20, sliceBuffer(clusterBuffer, 1));
							if (theValue8 != null) {
								currentValues.put((short) 0x4003, theValue8);
							}
							DataType theValue9 = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (theValue9 != null) {
								currentValues.put((short) 0x4004, theValue9);
							}
							DataType theValue10 = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (theValue10 != null) {
								currentValues.put((short) 0x0007, theValue10);
							}
						}
						// Two-byte and six-byte records are read only when the stored value equals
						// 16. With the fallback of 0 they produce an empty attribute map.
						if(clusterSize == 2 && color == 16){
							DataType color_temp = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (color_temp != null) {
								currentValues.put((short) 0x0007, color_temp);
							}
						}
						if(clusterSize == 6 && color == 16){
							DataType x = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							// A zero x or y value is left out of the map. The third value is kept
							// whenever it decodes.
							if (x != null && ((UInt16)x).getValue() != 0) {
								currentValues.put((short) 0x0003, x);
							}
							DataType y = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (y != null && ((UInt16)y).getValue() != 0) {
								currentValues.put((short) 0x0004, y);
							}
							DataType color_temp = DataType.decode((byte) 0x21, sliceBuffer(clusterBuffer, 2));
							if (color_temp != null) {
								currentValues.put((short) 0x0007, color_temp);
							}
						}

						break;
					}
					default:
						break;
					}

					result.add(new Scene.SceneCluster(clusterId, currentValues));
				} catch (RuntimeException e) {
					Log2.warnFormat("si.Inventory", "Failed to parse scene attributes: %s", e.getMessage());
				}
			}
		}

		/**
		 * Returns a view of the next length bytes in the source's byte order and moves the source
		 * past them. Example: a source at position 2 with limit 6 and length 2 gives a view of
		 * bytes 2 and 3 and leaves the source at position 4. If fewer than length bytes remain, it
		 * throws and leaves the source unchanged.
		 */
		public static ByteBuffer sliceBuffer(ByteBuffer data, int length) {
			ByteBuffer result = data.duplicate();
			result.order(data.order());
			if (result.remaining() < length) {
				throw new BufferUnderflowException();
			}
			((Buffer) result).limit(result.position() + length);
			((Buffer) data).position(data.position() + length);
			return result;
		}

		/**
		 * A schedule that throws is logged and skipped, and the rest still load. Causes include a
		 * bad boolean, a duplicate include or exclude, no usable kind, or an unknown scene.
		 */
		public final void parseSchedules(Element schedules) {
			for (Element schedule : new ElementIterable(schedules, "schedule")) {
				try {
					this.schedules.add(Schedule.parseSchedule(this, schedule));
				} catch (RuntimeException e) {
					Log2.warnException("si.Inventory", "Failed to parse schedule", e);
				}
			}
		}

		/**
		 * Endpoints of any other profile are skipped in parseApplication, so they never appear in
		 * the model.
		 */
		public final boolean isSupportedProfile(short profile) {
			return profile == 0x0104 || profile == (short) 0xc05e;
		}

		/**
		 * The application is registered on the device and in the applications map before its
		 * clusters are read. Input and output clusters go into separate maps keyed by cluster id,
		 * and a repeated cluster id replaces the earlier cluster.
		 */
		public final void parseApplication(Map<EndpointKey, Application2> applications, Device device, Element networkEndpoint, int what, long date) {
			byte endpoint = XmlAttributes.getByteAttribute(networkEndpoint, "endpoint");
			short profile = XmlAttributes.getShortAttribute(networkEndpoint, "profile");
			short type = XmlAttributes.getShortAttribute(networkEndpoint, "type");
			if (!isSupportedProfile(profile)) {
				return;
			}
			Application2 ed = new Application2(device, endpoint, profile, type, this);
			device.addApplication(ed);
			applications.put(new EndpointKey(device.id, endpoint), ed);

			for (Element simpleInCluster : new ElementIterable(networkEndpoint, "input")) {
				Cluster cluster = parseCluster(ed, simpleInCluster, true, 0L);
				ed.inputClusters.put(cluster.id, cluster);
			}
			for (Element simpleOutCluster : new ElementIterable(networkEndpoint, "output")) {
				Cluster cluster = parseCluster(ed, simpleOutCluster, false, 0L);
				ed.outputClusters.put(cluster.id, cluster);
			}
		}

		/**
		 * Bindings are only queued in the application's pendingBindings here. resolveBindings
		 * checks and links them after the whole document is read. Binding modes other than 1 and 3
		 * queue nothing.
		 */
		public final Cluster parseCluster(Application2 application, Element simpleCluster, boolean input, long date) {
			short clusterId = XmlAttributes.getShortAttribute(simpleCluster, "cluster");

			for (Element binding : new ElementIterable(simpleCluster, "binding")) {
				byte mode = XmlAttributes.getByteAttribute(binding, "mode");
				switch (mode) {
				case 0x01: {
					short address16 = XmlAttributes.getShortAttribute(binding, "address16");
					application.pendingBindings.add(new GroupBinding(clusterId, address16));
					break;
				}
				case 0x03: {
					byte endpoint = XmlAttributes.getByteAttribute(binding, "endpoint");
					long address64 = XmlAttributes.getLongAttribute(binding, "address64");
					application.pendingBindings.add(new DeviceBinding(clusterId, address64, endpoint));
					break;
				}
				}
				// the binding address is read again; the value is not used
				if (mode == 0x03) {
					XmlAttributes.getLongAttribute(binding, "address64");
				} else {
					XmlAttributes.getShortAttribute(binding, "address16");
				}
			}

			Cluster.Direction direction = (input) ? Cluster.Direction.IN : Cluster.Direction.OUT;
			Cluster cluster = new Cluster(application, direction, clusterId);

			// Each attribute element carries a type byte and Base64 text, which is decoded
			// little-endian. A value that decodes to null, or fails to decode, is left out, and
			// the other attributes still load.
			for (Element attribute : new ElementIterable(simpleCluster, "attribute")) {
				short id = XmlAttributes.getShortAttribute(attribute, "id");
				XmlAttributes.getShortAttributeOrDefault(attribute, "manufacturer", (short) -1);
				XmlAttributes.getLongAttributeOrDefault(attribute, "timestamp", 0L);
				byte type = XmlAttributes.getByteAttribute(attribute, "type");
				String dataString = attribute.getTextContent();
				// Base64.decode runs outside the try. Malformed Base64 text therefore throws out
				// of parseCluster, and fromDocument returns null.
				ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(dataString, Base64.DEFAULT));
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				try {
					DataType value = DataType.decode(type, buffer);
					if (value != null) {
						cluster.putAttribute(id, value);
					}
				} catch (RuntimeException e) {
					Log2.warnFormat("si.Inventory", "Failed to parse stored attribute", e.getMessage());
				}
			}
			return cluster;
		}

		/**
		 * Serializes the config-update document built by createDocument with a default
		 * transformer. A TransformerException becomes an unchecked exception.
		 */
		public byte[] toXmlBytes() {
			try {
				Transformer transformer;
				transformer = TransformerFactory.newInstance().newTransformer();
				DOMSource document = new DOMSource(this.document);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(baos);
				transformer.transform(document, result);
				return baos.toByteArray();
			} catch (TransformerException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Treats the document's first child as the inventory root. Missing locations or
		 * configuration elements are created but not attached to the parsed tree. A missing
		 * schedules element is created and appended to the configuration node, so all three fields
		 * are non-null once this returns.
		 */
		public final void initNodes(Document document) {
			try {
				Node inventoryElement = document.getFirstChild();
				ElementIterable locationsIterator = new ElementIterable(inventoryElement, "locations");
				Node configNode;
				Element schedulesNode;
				Element locations = (locationsIterator.size() > 0) ? locationsIterator.get(0) : document.createElement("locations");
				ElementIterable configNodeIt = new ElementIterable(inventoryElement, "configuration");
				if (configNodeIt.size() > 0) {
					configNode = configNodeIt.get(0);
				} else {
					configNode = document.createElement("configuration");
				}
				ElementIterable schedulesNodeIt = new ElementIterable(configNode, "schedules");
				if (schedulesNodeIt.size() > 0) {
					schedulesNode = schedulesNodeIt.get(0);
				} else {
					schedulesNode = document.createElement("schedules");
					configNode.appendChild(schedulesNode);
				}
				this.locationsNode = locations;
				this.configurationNode = configNode;
				this.schedulesNode = schedulesNode;
			} catch (DOMException e) {
			Log2.info("si.Inventory", String.format(Locale.ENGLISH, "DOM Exception: %d %s", e.code, e.getMessage()));
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Linear search; the first schedule with the id wins, and null means none.
		 */
		public Schedule findSchedule(int scheduleId)
		{
			for(Schedule s : this.schedules){
	  			if(s.getId() == scheduleId)
	  				return s;
	  		}
			return null;
		}

		/**
		 * Returns the first location with the id, or null. getLocation below does the same search.
		 */
		public Location findLocationByAddress(short locationId) {
			for (Location location : this.locations) {
				if (location.id == locationId) {
					return location;
				}
			}
			return null;
		}

		public Location getLocation(short locationId) {
			for (Location location : this.locations) {
				if (location.id == locationId) {
					return location;
				}
			}
			return null;
		}

		/**
		 * Both the zigbee id and the PAN id must match, because the same id can occur under
		 * different gateways.
		 */
		public ZigbeeNetwork findZigbeeNetwork(short id, short panId) {
			for (ZigbeeNetwork network : zigbeeNetworks) {
				if (network.id == id && network.panId == panId) {
					return network;
				}
			}
			return null;
		}

		public Group findGroup(int id) {
			for (Group group : groups) {
				if (group.id == id) {
					return group;
				}
			}
			return null;
		}

		/**
		 * Used by GroupBinding.resolve. With duplicate addresses the earliest group is returned.
		 */
		public Group findGroupByAddress(short address16) {
			for (Group group : groups) {
				if (group.address16 == address16) {
					return group;
				}
			}
			return null;
		}

		/**
		 * Returns the live list, so changes through it affect the inventory directly.
		 */
		public List<Group> getGroups() {
			return groups;
		}

		public boolean isDirty() {
			return dirty;
		}

		/**
		 * Only input clusters contribute; attributes stored on output clusters are not included.
		 */
		public List<FramedEnvelope> getAllAttributeValues() {
			List<FramedEnvelope> values = new LinkedList<FramedEnvelope>();
			for (Device device : devices) {
				for (Application2 application : device.applications) {
					for (Cluster cluster : application.inputClusters.values()) {
						values.addAll(cluster.getAttributeValues());
					}
				}
			}
			return values;
		}

		public int getUnconfiguredCount() {
			return unconfiguredCount;
		}

		/**
		 * Throws when the inventory was built without bit 0 of what, or when an edit has already
		 * set dirty while saveLocked is true. Editing methods call it to guard their changes.
		 */
		public void checkEditable() {
			if (!editable || (dirty && saveLocked)) {
				throw new UnsupportedOperationException("This inventory ist not editable");
			}
		}

		/**
		 * Returns the smallest id, counting up from 0, that no location uses, checking every
		 * location for each candidate. Example: ids 0, 1 and 3 in use give 2.
		 */
		public short nextFreeLocationId() {
			for (int i = 0; i < 0x10000; i++) {
				boolean used = false;
				for (Location location : locations) {
					if (location.id == i) {
						used = true;
						break;
					}
				}
				if (!used) {
					return (short) i;
				}
			}
			throw new RuntimeException("Out of location IDs");
		}

		/**
		 * Throws through Preconditions if the location is not in this inventory. It first detaches
		 * every endpoint, working on a copy because removeDevice changes location.devices. It then
		 * removes the location from the list and from the DOM and returns the index it had.
		 */
		public int removeLocation(Location location) {
			checkEditable();
			Preconditions.checkArgument(locations.contains(location));

			for (Application2 device : new LinkedList<Application2>(location.devices)) {
				location.removeDevice(device);
			}

			int index = locations.indexOf(location);
			locations.remove(location);
			locationsNode.removeChild(location.element);
			dirty = true;
			return index;
		}

		/**
		 * Moves the list entry and its DOM element from index from to index to, and returns all
		 * location ids in the new order. Example: ids [5, 7, 9] with from 0 and to 2 give [7, 9,
		 * 5].
		 */
		public short[] moveLocation(int from, int to) {
			checkEditable();
			Location location = locations.get(from);
			locations.remove(from);
			locations.add(to, location);

			short[] result = new short[locations.size()];
			int i = 0;
			for (Location iterator : locations) {
				result[i++] = iterator.id;
			}

			locationsNode.removeChild(location.element);
			XmlAttributes.insertChildAt(locationsNode, location.element, to);

			dirty = true;
			return result;
		}

		/**
		 * Used while parsing schedules. The NoSuchElementException it throws for an unknown id
		 * makes parseSchedules skip that schedule.
		 */
		public Scene getSceneOrThrow(int id) {
			for (Scene scene : scenes) {
				if (scene.id == id) {
					return scene;
				}
			}
			throw new NoSuchElementException();
		}

		public List<Scene> getScenes() {
			return scenes;
		}

		public List<Schedule> getSchedules() {
			return schedules;
		}

		public Scene findScene(int id) {
			for (Scene scene : scenes) {
				if (scene.id == id)
					return scene;
			}
			return null;
		}

		/**
		 * The element's id attribute is used as a scene id. Without that attribute the result is
		 * null.
		 */
		public Scene findSceneFor(Element e) {
			Integer deviceId = XmlAttributes.findIntAttribute(e, "id");
			if (deviceId != null)
				return findScene(deviceId);
			return null;
		}

		/**
		 * Returns false without marking the inventory dirty when no schedule has the id. Otherwise
		 * it removes the schedule from both the list and the schedules element.
		 */
		public boolean removeSchedule(int id) {
			checkEditable();
			Schedule sched = findSchedule(id);
			if (sched == null)
				return false;
			schedules.remove(sched);
			schedulesNode.removeChild(Schedule.getElement(sched));
			dirty = true;
			return true;
		}

		/**
		 * The precondition holds for every entry made by addDevice, since the map key is the
		 * device's own id.
		 */
		public Device findDevice(int id) {
			Device dev = devicesById.get(id);
			Preconditions.checkArgument(dev == null || dev.id == id);
			return dev;
		}

		/**
		 * Builds a new document whose config-update root receives the configuration and locations
		 * subtrees through adoptNode, which takes them out of the parsed document. Elements
		 * already held by locations, schedules and infos lie inside these subtrees, so they now
		 * belong to the new document. Later createElement calls use this document as well.
		 */
		public final Document createDocument() {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.newDocument();
				document.setXmlVersion("1.0");
				Element config = document.createElement("config-update");
				document.appendChild(config);
				configurationNode = document.adoptNode(configurationNode);
				config.appendChild(configurationNode);
				locationsNode = document.adoptNode(locationsNode);
				config.appendChild(locationsNode);
				return document;

			} catch (DOMException e) {
				Log2.info("si.Inventory", String.format(Locale.ENGLISH, "DOM Exception: %d %s", e.code, e.getMessage()));
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Creates the schedules element in the config-update document only while schedulesNode is
		 * null.
		 */
		public final void ensureSchedules() {
			if (schedulesNode != null) {
				return;
			}
			schedulesNode = document.createElement("schedules");
			configurationNode.appendChild(schedulesNode);
		}

		/**
		 * Static accessors let nested classes such as Schedule reach the inventory's document,
		 * schedules node and schedule list.
		 */
		public static Document getDocument(Inventory inventory) {
			return inventory.document;
		}

		public static void ensureSchedulesNode(Inventory inventory) {
			inventory.ensureSchedules();
		}

		public static Node getSchedulesNode(Inventory inventory) {
			return inventory.schedulesNode;
		}

		public static List<Schedule> getScheduleList(Inventory inventory) {
			return inventory.schedules;
		}

		/**
		 * A scene as parsed: its group, its scene number, and stored attribute values for each
		 * endpoint.
		 */
		public static class Scene {

			public final List<SceneEndpoint> endpoints = new LinkedList<SceneEndpoint>();
			public String name;
			public final int id;
			public final int group;
			public final byte sceneId;
			public final Inventory inventory;

			public Scene(Inventory inventory, int id, String name, int group, byte sceneId, short transition) {
				this.inventory = inventory;
				this.id = id;
				this.name = name;
				this.group = group;
				this.sceneId = sceneId;
			}

			/**
			 * An empty scene with id, group and scene number 0 and no name.
			 */
			public Scene(Inventory inventory) {
				this.inventory = inventory;
				this.id = 0;
				this.name = null;
				this.group = 0;
				this.sceneId = 0;
			}

			/**
			 * attributes maps attribute id to decoded value and may be empty when a record held
			 * nothing that was recognized.
			 */
			public static class SceneCluster {

				public final short clusterId;
				public final Map<Short, DataType> attributes;

				public SceneCluster(short clusterId, Map<Short, DataType> attributes) {
					this.clusterId = clusterId;
					this.attributes = attributes;
				}
			}

			public static class SceneEndpoint {

				public final int deviceId;
				public final byte endpoint;
				public final List<SceneCluster> clusters;

				public SceneEndpoint(int deviceId, byte endpoint, List<SceneCluster> clusters) {
					this.deviceId = deviceId;
					this.endpoint = endpoint;
					this.clusters = clusters;
				}
			}
		}

		/**
		 * fromDocument checks this between parse phases. A null callback is never treated as
		 * cancelled.
		 */
		public interface Cancellable {
			boolean isCancelled();
		}

		/**
		 * Identifies an endpoint by device id, held in networkId, and endpoint byte. The
		 * applications map in fromDocument needs equal keys for equal endpoints.
		 */
		public static class EndpointKey {

			public final int networkId;
			public final byte endpoint;

			public EndpointKey(int networkId, byte endpoint) {
				this.networkId = networkId;
				this.endpoint = endpoint;
			}

			/**
			 * Builds the same key that parseApplication stores for this application.
			 */
			public EndpointKey(Application2 application) {
				this.networkId = application.device.id;
				this.endpoint = application.endpoint;
			}

			/**
			 * Requires the exact class, so a subclass instance never equals a plain key.
			 */
			@Override
			public boolean equals(Object object) {
				if (object == null) {
					return false;
				}
				if (this == object) {
					return true;
				}
				if (EndpointKey.class != object.getClass()) {
					return false;
				}
				EndpointKey other = (EndpointKey) object;
				return other.networkId == networkId && other.endpoint == endpoint;
			}

			/**
			 * The endpoint is sign-extended before the shift. Example: device 5 with endpoint 1
			 * gives 0x01000005, and with endpoint -14 gives 0xF2000005.
			 */
			@Override
			public int hashCode() {
				return networkId ^ (endpoint << 24);
			}

			/**
			 * Example: device 5 with endpoint byte -14 prints as [5:f2].
			 */
			@Override
			public String toString() {
				return String.format(Locale.ENGLISH, "[%d:%02x]", networkId, 0xff & (int) endpoint);
			}
		}

		/**
		 * A location holds endpoints in display order. Each one is mirrored by a device child of
		 * the location's own element.
		 */
		public static class Location {
			public final List<Application2> devices = new LinkedList<Application2>();
			public String description;
			public final short id;
			public final Element element;
			public byte environment;
			public final Inventory inventory;

			public Location(short id, byte environment, String description, Element element, Inventory inventory) {
				this.id = id;
				this.environment = environment;
				this.description = description;
				this.element = element;
				this.inventory = inventory;
			}

			/**
			 * Used during parsing, where the device element already exists in the document.
			 */
			public static void attachDevice(Location location, Application2 device, Element elem) {
				location.link(device, elem);
			}

			/**
			 * Fails through Preconditions if the application already has a location or an element,
			 * so an endpoint belongs to at most one location.
			 */
			public final void link(Application2 device, Element elem) {
				Preconditions.checkNull(device.location);
				devices.add(device);
				device.location = this;
				Preconditions.checkNull(device.element);
				device.element = elem;
			}

			/**
			 * Requires the application to be in this location and to have an element. It clears
			 * both links and removes that element from this location's element.
			 */
			public void removeDevice(Application2 device) {
				inventory.checkEditable();
				Preconditions.checkEquals(device.location, this);
				device.location = null;
				devices.remove(device);
				Preconditions.checkNotNull(device.element);
				element.removeChild(device.element);
				device.element = null;
				inventory.dirty = true;
			}

			/**
			 * Writes a device element with the device id and the endpoint as unsigned decimal
			 * (byte -14 becomes 242). It appends the element as the last child and then links it,
			 * so the new endpoint is last in both the list and the DOM.
			 */
			public void addDevice(Application2 application) {
				inventory.checkEditable();
				Document document = this.element.getOwnerDocument();
				Element deviceElem = document.createElement("device");
				deviceElem.setAttribute("id", String.format(Locale.ENGLISH, "%d", application.device.id));
				deviceElem.setAttribute("endpoint", String.format(Locale.ENGLISH, "%d", 0xff & (int) application.endpoint));
				element.appendChild(deviceElem);
				link(application, deviceElem);
				inventory.dirty = true;
			}

			public int getEnvironmentCode() {
				return EnvironmentIcons.iconFor(environment);
			}

			public void setDescription(String description) {
				inventory.checkEditable();
				this.description = description;
				element.setAttribute("description", description);
				inventory.dirty = true;
			}

			/**
			 * Only upper bounds are checked here; a negative index fails inside the list call. The
			 * DOM element is removed and reinserted at to, so document order follows the list.
			 */
			public void moveDevice(int from, int to) {
				inventory.checkEditable();
				if (from >= devices.size() || to >= devices.size()) {
					throw new IndexOutOfBoundsException();
				}
				Application2 device = devices.get(from);
				devices.remove(from);
				devices.add(to, device);
				element.removeChild(device.element);
				XmlAttributes.insertChildAt(element, device.element, to);
				inventory.dirty = true;
			}

			/**
			 * Uses the same two-digit hex form that addLocation writes.
			 */
			public void setEnvironment(byte environment) {
				inventory.checkEditable();
				this.environment = environment;
				element.setAttribute("environment", String.format("0x%02x", environment));
				inventory.dirty = true;
			}

			@Override
			public String toString() {
				return String.format(Locale.ENGLISH, "Location: %s (id %d, env %02x)", description, id, environment);
			}

		}

		/**
		 * Stores attribute values keyed by attribute id. Whether a cluster is input or output
		 * follows from which application map holds it.
		 */
		public static class Cluster {

			public final Inventory.Application2 application;
			public final short id;
			public final Map<Short, DataType> attributes = new HashMap<Short, DataType>();

			public enum Direction {
				IN,
				OUT
			}

			public Cluster(Inventory.Application2 application, Direction direction, short id) {
				this.application = application;
				this.id = id;
			}

			/**
			 * value must be non-null, because its type id is read while it is stored.
			 */
			public void putAttribute(short attribute, DataType value) {
				putAttributeWithReporting(attribute, (short) -1, 0L, value);
			}

			public void putAttributeWithReporting(short id, short manufacturer, long timestamp, DataType value) {
				attributes.put(id, value);
				new Inventory.ReportingConfig(this, id, manufacturer, timestamp, value.getTypeId(), value);
			}

			public DataType getAttribute(short id) {
				return attributes.get(id);
			}

			/**
			 * Produces one envelope per stored attribute, keyed by device id, endpoint, cluster id
			 * and attribute id. The order follows the HashMap.
			 */
			public List<FramedEnvelope> getAttributeValues() {
				List<FramedEnvelope> values = new ArrayList<FramedEnvelope>(attributes.size());
				for (Map.Entry<Short, DataType> value : attributes.entrySet()) {
					values.add(new FramedEnvelope(new ResultCache.CacheKey(application.device.id, application.endpoint, id, value.getKey()), value
							.getValue()));
				}
				return values;
			}
		}

		public static class ReportingConfig {

			public ReportingConfig(Cluster cluster, short id, short manufacturer, long timestamp, byte type, DataType value) {
			}
		}

		/**
		 * equals and hashCode use only the device id and the endpoint, so two objects for the same
		 * endpoint count as the same application in sets and maps.
		 */
		public static class Application2 {
			public Location location;
			public Element element;
			public ApplicationInfo info;
			public final Device device;
			public final short profile;
			public final short type;
			public final byte endpoint;
			/**
			 * Created with this application and attached to the inventory in the constructor.
			 * parseIasCie later loads device entries into it.
			 */
			public final IasCieDevice data = new IasCieDevice(this);
			public final Map<Short, Cluster> inputClusters = new HashMap<Short, Cluster>();
			public final Map<Short, Cluster> outputClusters = new HashMap<Short, Cluster>();
			public final Inventory inventory;

			/**
			 * inputBindings records targets when this application is a binding's source, per
			 * cluster id. outputBindings records the ApplicationTargets when it is a
			 * DeviceBinding's target.
			 */
			public final Map<Short, Set<BindingTarget>> inputBindings = new HashMap<Short, Set<BindingTarget>>();
			public final Map<Short, Set<BindingTarget>> outputBindings = new HashMap<Short, Set<BindingTarget>>();

			/**
			 * Filled by parseCluster and set to null once resolved.
			 */
			public List<Binding> pendingBindings = new LinkedList<Binding>();

			public Application2(Device device, byte endpoint, short profile, short type, Inventory inventory) {
				this.device = device;
				this.endpoint = endpoint;
				this.profile = profile;
				this.type = type;
				this.inventory = inventory;
				this.data.attachInventory(inventory);

			}

			/** The application's device type. */
			public int getType() {
				return type;
			}

			/**
			 * The four input cluster ids checked here are the same ones DeviceBinding.resolve
			 * accepts as extra source clusters.
			 */
			public boolean hasBindableClusters() {
				return outputClusters.containsKey((short) 6) || outputClusters.containsKey((short) 8)
						|| outputClusters.containsKey((short) 258) || outputClusters.containsKey((short) 513)
						|| inputClusters.containsKey((short) 1026) || inputClusters.containsKey((short) 1024)
						|| inputClusters.containsKey((short) 1030) || inputClusters.containsKey((short) 1029);
			}

			public void resolvePendingBindings(Inventory inventory) {
				if (pendingBindings == null) {
					return;
				}
				for (Binding binding : pendingBindings) {
					binding.resolve(this, inventory);
				}
				pendingBindings = null;
			}

			public static class ApplicationInfo {
				public String name;
				public Integer load;
				public final Element element;

				public ApplicationInfo(String name, Element element) {
					this.name = name;
					this.element = element;
				}
			}

			/**
			 * Creates the device's description element first if it is missing, then appends an
			 * application element with the endpoint as unsigned decimal. It does not look for an
			 * existing application element, so callers use it only while info is null.
			 */
			public final void ensureInfo() {
				inventory.checkEditable();
				if (device.info == null) {
					device.ensureInfo();
				}
				Document document = Inventory.getDocument(inventory);
				Element app = document.createElement("application");
				app.setAttribute("endpoint", String.format(Locale.ENGLISH, "%d", 0xff & (int) endpoint));
				device.info.element.appendChild(app);
				this.info = new ApplicationInfo(null, app);
				inventory.dirty = true;
			}

			public Cluster getInputCluster(short id) {
				return inputClusters.get(id);
			}

			public Cluster getOutputCluster(short id) {
				return outputClusters.get(id);
			}

			public boolean hasOutputBinding() {
				return outputClusters.containsKey((short) 8) || outputClusters.containsKey((short) 6)
						|| outputClusters.containsKey((short) 258) || inputClusters.containsKey((short) 1794);
			}

			/**
			 * A user-set load type wins. Otherwise the icon follows the profile and device type,
			 * and for two types also a stored attribute: the cover type for 0x0202 and the zone
			 * type for 0x0402. Types not listed get the generic icon.
			 */
			public int getIconResource() {
				if (info != null && info.load != null)
					return LoadTypes.getIconForLoad(info.load);
				if (profile == 0x0104) {
					switch (type) {
					case 0x0000:
					case 0x0001:
					case 0x0103:
					case 0x0104: {
						return R.drawable.ic_control_switch;
					}
					case 0x0009: {
						/*
						 * mains outlet
						 */
						return R.drawable.ic_application_mains_outlet;
					}
					case 0x000a: {
						// door lock
						return R.drawable.ic_locked;
					}
					case 0x0100:
					case 0x0101: {
						return R.drawable.ic_application_lighting;
					}
					case 0x0106: {
						return R.drawable.ic_sun;
					}
					case 0x0107: {
						return R.drawable.ic_occupancy;
					}
					case 0x0202: {
						//window cover
						Cluster cluster = getInputCluster((short) 0x0102);
						// Attribute 0 of the 0x0102 input cluster is cast to Enum8, and its value
						// is mapped through LoadTypes.getIconForType. Without it the shade icon is
						// used.
						if (cluster != null) {
							DataType coverType = cluster.getAttribute((short) 0);
							if (coverType != null) {
								return LoadTypes.getIconForType(((Enum8) coverType).getValue());
							}
						}
						return R.drawable.ic_application_shade;
					}
					case 0x0203 : {
						//Control-UpDown-Switch
						return R.drawable.ic_control_updown_switch;
					}
					case 0x0301:
					case 0x0302: {
						//temperature
						return R.drawable.ic_temperature;
					}
					case 0x0501: {
						return R.drawable.ic_metering;
					}
					case 0x0400: {
						return R.drawable.ic_alarm_system;
					}
					case 0x0401: {
						return R.drawable.ic_key_pad;
					}
					case 0x0402 : {
						//IAS-Zone

						Cluster cluster =inputClusters.get((short) 0x0500);
						// An unknown zone type, or a missing or differently typed attribute, gives
						// the surveillance icon.
						if(cluster != null){
							DataType type= cluster.getAttribute((short) 1);
							// the zone type is a 16 bit enumeration
							if(type != null && type.getTypeId() == 0x31){

								short zoneType = ((Enum16) type).getValue();
								switch(zoneType){
								case 0x000d:
									// motion sensor
									return R.drawable.ic_motion_sensor;

								case 0x0015:
									// contact switch
									return R.drawable.ic_contact_switch;

								case 0x0028:
									// fire sensor
									return R.drawable.ic_fire_sensor;

								case 0x002a:
									// water sensor
									return R.drawable.ic_water_sensor;

								case 0x002d:
									return R.drawable.ic_movement_sensor;

								case 0x010f:
									// remote control
									return R.drawable.ic_remote_control;

								case 0x021d:
									// key pad
									return R.drawable.ic_key_pad;

								case 0x0226:
									// glass break sensor
									return R.drawable.ic_glass_break_sensor;
								}
							}
						}
						return R.drawable.ic_surveillance;
					}
					case 0x0403: {
						return R.drawable.ic_application_security_siren;
					}
					default: {
						return R.drawable.ic_application_other;
					}
					}
				} else if (profile == (short) 0xc05e) {
					switch (type) {
					case 0x0000:
					case 0x0010:
					case 0x0100:
					case 0x0110:
					case 0x0200:
					case 0x0210:
					case 0x0220: {
						/*
						 * Zigbee Light Link light
						 */
						return R.drawable.ic_application_lighting;
					}
					case 0x0850: {
						/*
						 * Zigbee Light Link Occupancy Sensor
						 */
						return R.drawable.ic_occupancy;
					}
					default: {
						return R.drawable.ic_application_other;
					}
					}
				}
				return R.drawable.ic_application_other;
			}

			/**
			 * A set load wins. Otherwise a code derived from the type alone is returned, and its
			 * values match LoadTypes.getNameForLoad: 1 light, 2 socket, 3 window cover, -1 other.
			 */
			public int getLoadType() {
				if (info != null && info.load != null) {
					return info.load;
				}
				return computeIconIndex();
			}

			/**
			 * The profile is not checked, so type 0x0100 gives 1 under either supported profile.
			 * Example: type 0x0202 gives 3, and type 0x0106 gives -1.
			 */
			public final int computeIconIndex() {
				if (type == 0x0002 || type == 0x0009) {
					return 2;
				} else
					if (type == 0x0202) {
						return 3;
					} else
						if (type == 0x0100 || type == 0x0101) {
							return 1;
						}
				return -1;
			}

			public boolean hasName() {
				return (info != null && info.name != null);
			}

			/**
			 * Example: display name Lamp in location Hall gives Lamp (Hall).
			 */
			public String getName() {
				if (location != null) {
					return String.format("%s (%s)", getDisplayName(), location.description);
				} else {
					return getDisplayName();
				}
			}

			/**
			 * A missing or empty name falls back to the device name, a slash, # and the unsigned
			 * endpoint. Example: endpoint byte -14 of a device named Hall Sensor gives Hall
			 * Sensor/#242.
			 */
			public String getDisplayName() {
				if (info != null && info.name != null && info.name.length() > 0) {
					return info.name;
				} else {
					return String.format(Locale.ENGLISH, "%s/#%d", device.getName(), 0xff & (int) endpoint);
				}
			}

			public String getIconDescription() {
				return "Icon description";
			}

			/**
			 * Creates the info element first if needed, so the description attribute has an
			 * element to go on.
			 */
			public void setName(String name) {
				inventory.checkEditable();
				if (info == null) {
					ensureInfo();
				}
				info.name = name;
				info.element.setAttribute("description", name);
				inventory.dirty = true;
			}

			/**
			 * null removes the load attribute, so icon and load type fall back to the device type.
			 */
			public void setLoadType(Integer type) {
				inventory.checkEditable();
				if (info == null) {
					ensureInfo();
				}
				info.load = type;
				if (type != null) {
					info.element.setAttribute("load", String.format(Locale.ENGLISH, "%d", type));
				} else {
					info.element.removeAttribute("load");
				}
				inventory.dirty = true;
			}

			@Override
			public boolean equals(Object o) {
				if (o instanceof Application2) {
					Application2 other = (Application2) o;
					return (this.device.id == other.device.id && this.endpoint == other.endpoint);
				} else {
					return false;
				}
			}

			/**
			 * Consistent with equals. Example: device 3 with endpoint 1 gives 3 ^ 0x10000 =
			 * 0x10003.
			 */
			@Override
			public int hashCode() {
				return (device.id ^ ((int) endpoint << 16));
			}

			@Override
			public String toString() {
				String name = (info != null) ? info.name : null;
				return (name != null) ? String.format(Locale.ENGLISH, "Application [%s]: ep %d, type %04x, profile %04x (Device %s)", name,
						0xff & (int) endpoint, type, profile, device) : String
						.format(Locale.ENGLISH, "Application: ep %d, type %04x, profile %04x (Device %s)", 0xff & (int) endpoint, type, profile,
								device);
			}

			public boolean isConfigured() {
				return ControlItem.supports(this);
			}
		}

		public static class IasCieHandler extends ModeActionsStore {

		}

		/**
		 * One zigbee element of a gateway: its own id, the gateway's PAN id, and the address64
		 * that isCoordinatorDevice compares against.
		 */
		public static class ZigbeeNetwork {

			public final short panId;
			public final short id;
			public final long address64;

			public ZigbeeNetwork(short id, long address64, short panId) {
				this.id = id;
				this.panId = panId;
				this.address64 = address64;
			}

			@Override
			public boolean equals(Object o) {
				if (o instanceof ZigbeeNetwork) {
					ZigbeeNetwork other = (ZigbeeNetwork) o;
					return (panId == other.panId && id == other.id && address64 == other.address64) ? true : false;
				} else {
					return false;
				}
			}

			/**
			 * address64 is left out of the hash. This still agrees with equals, since equal
			 * networks share panId and id. Example: panId 0x12 and id 3 give 0x120003.
			 */
			@Override
			public int hashCode() {
				return (panId << 16) ^ id;
			}
		}

		/**
		 * members lists the resolved applications. GroupBinding finds the group by address16.
		 */
		public static class Group {

			public final int id;
			public final short address16;
			public final String description;
			public final List<Application2> members = new LinkedList<Application2>();
			public final Inventory inventory;

			public Group(Inventory inventory, int id, short address16, String description) {
				this.inventory = inventory;
				this.id = id;
				this.address16 = address16;
				this.description = description;
			}

			@Override
			public boolean equals(Object o) {
				if (o instanceof Group) {
					Group other = (Group) o;
					return (id == other.id && address16 == other.address16);
				} else {
					return false;
				}
			}

			@Override
			public int hashCode() {
				return id ^ (address16 << 16);
			}
		}

		/**
		 * Parsed values live in fields, and the schedule's element lives in the document; each
		 * setter updates both and marks the inventory dirty. kind is decided when parsing or set
		 * by the create helpers, and changing fields later does not recompute it.
		 */
		public static class Schedule {

			public String description;
			public final Inventory inventory;
			public final int id;
			public final List<ScheduleAction> actions = new LinkedList<Schedule.ScheduleAction>();
			public final Element element;
			public boolean enabled;
			public ScheduleKind kind;
			/**
			 * A null field means the attribute was absent when parsing, or was cleared through its
			 * setter, which also removes the attribute.
			 */
			public Long dateTime;
			public Long begin;
			public Long end;
			public Integer time;
			public Integer earliestTime;
			public Integer latestTime;
			public Integer offset;
			public Integer interval;
			public String event;
			public Element include;
			public Element exclude;
			public RandomizeWindow randomize;
			/**
			 * Bit n set means weekday n, for n from 0 to 6, as built by parseWeekdays and
			 * parseDays.
			 */
			public Byte weekdays;
			public Boolean holidays;

			public Schedule(Inventory inventory, int id, String description, Element element) {
				this.id = id;
				this.description = description;
				this.element = element;
				this.inventory = inventory;
			}

			public Schedule(Element element, Inventory inventory, int id, String description) {
				this.id = id;
				this.description = description;
				this.element = element;
				this.inventory = inventory;
			}

			public List<ScheduleAction> getActions() {
				return actions;
			}

			public boolean isEnabled() {
				return enabled;
			}

			public Long getDateTime() {
				return dateTime;
			}

			public Long getBegin() {
				return begin;
			}

			public Long getEnd() {
				return end;
			}

			public Element getElementNode() {
				return this.element;
			}

			/**
			 * Reads the flat attributes first, then the child elements in document order. include
			 * and exclude may each appear at most once and are applied to weekdays in the order
			 * they appear. Any invalid value throws, so parseSchedules drops the whole schedule.
			 */
			public static Schedule parseSchedule(Inventory inventory, Element schedule) {
				String description = schedule.getAttribute("description");
				int id = XmlAttributes.getIntAttribute(schedule, "id");
				Schedule sched = new Schedule(schedule, inventory, id, description);
				sched.enabled = readBooleanAttribute(schedule, "enabled", true);

				// recurring, armed and auto-begin are checked for a valid value. Anything other
				// than empty, 0 or 1 throws and the schedule is skipped.
				readBooleanAttribute(schedule, "recurring", false);
				String randomizeString = schedule.getAttribute("randomize");
				if (!randomizeString.isEmpty()) {
					sched.randomize = RandomizeWindow.parse(randomizeString);
				}

				readBooleanAttribute(schedule, "armed", true);
				sched.dateTime = XmlAttributes.findLongAttribute(schedule, "datetime");

				sched.begin = XmlAttributes.findLongAttribute(schedule, "begin");
				sched.end = XmlAttributes.findLongAttribute(schedule, "end");
				readBooleanAttribute(schedule, "auto-begin", false);
				sched.time = XmlAttributes.findIntAttribute(schedule, "time");
				// getAttribute gives an empty string when the attribute is absent, and
				// determineKind treats that as no event.
				sched.event = schedule.getAttribute("event");
				sched.offset = XmlAttributes.findIntAttribute(schedule, "offset");
				sched.earliestTime = XmlAttributes.findIntAttribute(schedule, "earliest-time");
				sched.latestTime = XmlAttributes.findIntAttribute(schedule, "latest-time");
				sched.interval = XmlAttributes.findIntAttribute(schedule, "interval");
				NodeList children = schedule.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node childNode = children.item(i);
					if (childNode.getNodeType() == Node.ELEMENT_NODE) {
						Element child = (Element) childNode;
						if (child.getNodeName().equals("exclude")) {
							if (sched.exclude != null) {
								throw new RuntimeException("duplicate exclude node");
							} else {
								sched.exclude = child;
								sched.parseDays(child, false);
							}
						} else
							if (child.getNodeName().equals("include")) {
								if (sched.include != null) {
									throw new RuntimeException("duplicate include node");
								} else {
									sched.include = child;
									sched.parseDays(child, true);
								}
							} else
								if (child.getNodeName().equals("scene")) {
									sched.actions.add(parseSceneRef(child, inventory));
								} else
									if (child.getNodeName().equals("random")) {
										sched.actions.add(parseRandom(child, inventory));
									}
					}
				}
				sched.kind = sched.determineKind();
				return sched;
			}

			public ScheduleKind getKind() {
				return kind;
			}

			/**
			 * The first match wins: datetime, then time, then interval, then a non-empty event. A
			 * schedule with none of them throws. Example: time 480 together with event sunset
			 * gives DayTimePeriodic.
			 */
			public final ScheduleKind determineKind() {
				if (dateTime != null) {
					return ScheduleKind.OneShot;
				}
				if (time != null) {
					return ScheduleKind.DayTimePeriodic;
				}
				if (interval != null) {
					return ScheduleKind.Interval;
				}
				if (event == null || event.isEmpty()) {
					throw new RuntimeException("Invalid schedule type");
				}
				return ScheduleKind.Event;
			}

			/**
			 * Only direct scene children are read. Each must name an existing scene, or the
			 * enclosing schedule is dropped.
			 */
			public static ScheduleAction parseRandom(Element parentNode, Inventory inventory) {
				RandomSchedule sch = new RandomSchedule();
				for (Element sceneRef : new ElementIterable(parentNode, "scene")) {
					sch.addAction(parseSceneRef(sceneRef, inventory));
				}
				return sch;
			}

			/**
			 * Throws NoSuchElementException for an unknown scene id, which drops the enclosing
			 * schedule during parsing.
			 */
			public static ScheduleAction parseSceneRef(Element sceneNid, Inventory inventory) {
				int sceneId = XmlAttributes.getIntAttribute(sceneNid, "id");
				Scene scene = inventory.getSceneOrThrow(sceneId);
				SceneAction sceneAction = new SceneAction(sceneNid, scene);
				return sceneAction;
			}

			public Integer getTime2() {
				return time;
			}

			/**
			 * @return the only event the schedule might have
			 */
			public SunEvent getSunEvent() {
				if (event == null || event.isEmpty()) {
					return SunEvent.None;
				}
				if (event.equals("sunrise")) {
					return SunEvent.Sunrise;
				} else
					if (event.equals("sunset")) {
						return SunEvent.Sunset;
					} else {
						return SunEvent.Unknown;
					}
			}

			public Integer getOffset() {
				return offset;
			}

			public Integer getEarliestTime() {
				return earliestTime;
			}

			public Integer getLatestTime() {
				return latestTime;
			}

			public Integer getInterval() {
				return interval;
			}

			public String getDescription() {
				return description;
			}

			public int getId() {
				return id;
			}

			public RandomizeWindow getRandomize() {
				return randomize;
			}

			public Byte getWeekdaysByte() {
				return weekdays;
			}

			public Boolean getHolidays() {
				return holidays;
			}

			public static class RandomizeWindow {
				public int start;
				public int end;

				public RandomizeWindow(int start, int end) {
					this.start = start;
					this.end = end;
				}

				public int getStart() {
					return start;
				}

				public int getEnd() {
					return end;
				}

				@Override
				public String toString() {
					return String.format(Locale.ENGLISH, "%d:%d", start, end);
				}

				/**
				 * A one-character value sets start and end alike, so 5 gives 5:5. Otherwise the
				 * text splits at the first colon, so 10:20 gives 10 and 20. A longer value without
				 * a colon, such as 12, or an empty side, such as :5, throws. toString writes the
				 * colon form back.
				 */
				public static RandomizeWindow parse(String randomizeString) {
					String start;
					String end;
					if (randomizeString.length() == 1) {
						start = randomizeString;
						end = randomizeString;
					} else {
						int separator = randomizeString.indexOf(":");
						if (separator == -1) {
							throw new RuntimeException("randomize: invalid value");
						} else {
							start = randomizeString.substring(0, separator);
							end = randomizeString.substring(separator + 1);
						}
					}
					if (start.isEmpty() || end.isEmpty()) {
						throw new RuntimeException("randomize: invalid value");
					}
					return new RandomizeWindow(NumberParser.parseInt(start), NumberParser.parseInt(end));
				}
			}

			/**
			 * Returns only the first direct text child; text split across several nodes is not
			 * joined.
			 */
			public static Text findTextNode(Element element) {
				NodeList children = element.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node item = children.item(i);
					if (item.getNodeType() == Node.TEXT_NODE) {
						return (Text) item;
					}
				}
				return null;
			}

			/**
			 * An include element adds weekday bits and sets holidays to true; an exclude element
			 * clears bits and sets holidays to false. Example: include 0,1,2 then exclude 1 gives
			 * 0b101 = 5. Calls follow document order, so an exclude placed before an include
			 * cannot remove days that the include adds.
			 */
			public final void parseDays(Element node, boolean positive) {
				NodeList nodes = node.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node childNode = nodes.item(i);
					if (childNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					Element child = (Element) childNode;
					String name = child.getNodeName();
					switch (name) {
					case "holidays": {
						this.holidays = positive;
						break;
					}
					case "weekdays": {
						Text textNode = findTextNode(child);
						int daysVal = 0;
						if (textNode != null) {
							String weekdaysList = textNode.getNodeValue();
							daysVal = parseWeekdays(weekdaysList);
						}
						// Starts from no days when weekdays has not been set yet.
						if (this.weekdays == null) {
							this.weekdays = 0x00;
						}
						if (positive) {
							this.weekdays = (byte) (daysVal | this.weekdays);
						} else {
							this.weekdays = (byte) (~daysVal & this.weekdays);
						}
						break;
					}
					}
				}
			}

			/**
			 * Takes comma-separated single digits from 0 to 6 without spaces, and each one sets
			 * bit 1 << digit. Example: 1,3 gives 0b1010 = 10. An empty string, an empty item, a
			 * space, a non-digit or a digit above 6 throws.
			 */
			public static byte parseWeekdays(String weekdaysList) {
				byte weekdays = 0x00;
				int index = 0;
				for (;;) {
					final int next = weekdaysList.indexOf(",", index);
					final String value;
					if (next == -1) {
						value = weekdaysList.substring(index);
					} else {
						value = weekdaysList.substring(index, next);
					}
					index = next + 1;
					if (value.length() != 1) {
						throw new RuntimeException("invalid weekdays spec");
					}
					final byte dayVal = Byte.valueOf(value);
					if (dayVal < 0 || dayVal > 6) {
						throw new RuntimeException("invalid weekdays spec (invalid range)");
					} else {
						weekdays = (byte) (weekdays | (1 << dayVal));
					}
					if (next == -1) {
						break;
					}
				}
				return weekdays;
			}

			/**
			 * An empty or missing attribute gives the default. Only 1 and 0 are accepted
			 * otherwise, and anything else throws.
			 */
			public static boolean readBooleanAttribute(Element element, String name, boolean defaultValue) {
				String value = element.getAttribute(name);
				boolean result;
				if (value == null || value.isEmpty()) {
					return defaultValue;
				} else {
					if (value.equals("1") || value.equals("0")) {
						result = value.equals("1");
					} else {
						throw new RuntimeException("invalid value");
					}
				}
				return result;
			}

			public static Element getElement(Schedule schedule) {
				return schedule.element;
			}

			/**
			 * The action's element is removed from this schedule's element, so it must be a direct
			 * child. That holds for actions from addScene and for parsed scene children.
			 */
			public void removeAction(ScheduleAction toRemove) {
				inventory.checkEditable();
				inventory.dirty = true;
				actions.remove(toRemove);
				element.removeChild(toRemove.getElement());
			}

			/**
			 * Drops include or exclude when only blank text remains in it, for example after
			 * setWeekdays removed its weekdays child.
			 */
			public final void removeEmptyNodes() {
				if (include != null && XmlAttributes.isBlankTextOnly(include)) {
					element.removeChild(include);
					include = null;
				}
				if (exclude != null && XmlAttributes.isBlankTextOnly(exclude)) {
					element.removeChild(exclude);
					exclude = null;
				}
			}

			/**
			 * null removes the attribute, so clearing a field also clears it in the document.
			 * Other values are written through toString.
			 */
			public final void setAttr(String name, Object value) {
				inventory.checkEditable();
				inventory.dirty = true;
				if (value == null) {
					element.removeAttribute(name);
					return;
				}
				element.setAttribute(name, value.toString());
			}

			public void setBegin(Long begin) {
				this.begin = begin;
				setAttr("begin", begin);
			}

			public void setDateTime(Long dateTime) {
				this.dateTime = dateTime;
				setAttr("datetime", dateTime);
			}

			public void setEnd(Long end) {
				this.end = end;
				setAttr("end", end);
			}

			public void setTime(Integer time) {
				this.time = time;
				setAttr("time", time);
			}

			public void setOffset(Integer offset) {
				this.offset = offset;
				setAttr("offset", offset);
			}

			public void setEarliestTime(Integer earliestTime) {
				this.earliestTime = earliestTime;
				setAttr("earliest-time", earliestTime);
			}

			public void setLatestTime(Integer getLatestTime) {
				this.latestTime = getLatestTime;
				setAttr("latest-time", getLatestTime);
			}

			public void setInterval(Integer interval) {
				this.interval = interval;
				setAttr("interval", interval);
			}

			public void setDescription(String description) {
				this.description = description;
				setAttr("description", description);
			}

			/**
			 * Writes 1 or 0, the only non-empty forms readBooleanAttribute accepts.
			 */
			public void setEnabled(boolean enabled) {
				this.enabled = enabled;
				setAttr("enabled", enabled ? "1" : "0");
			}

			/**
			 * Written as start:end, which RandomizeWindow.parse reads back; null removes the
			 * attribute.
			 */
			public void setRandomize(RandomizeWindow randomize) {
				this.randomize = randomize;
				setAttr("randomize", randomize);
			}

			/**
			 * Rewrites the weekday rules as one include list. weekdays children are removed from
			 * both exclude and include, and for a non-null value a new one listing the set bits is
			 * added under include. Example: 0b0010101 = 21 is written as 0,2,4. With null, only
			 * the removals and the cleanup of empty include/exclude happen.
			 */
			public void setWeekdays(Byte weekdays) {
				inventory.checkEditable();
				inventory.dirty = true;
				this.weekdays = weekdays;

				Document document = getDocument(inventory);
				if (exclude != null) {
					XmlAttributes.removeChildrenByName(exclude, "weekdays");
				}
				if (weekdays != null) {
					// Must run before the removal and append below, which both need a non-null
					// include.
					ensureInclude(document);
				}
				if (include != null) {
					XmlAttributes.removeChildrenByName(include, "weekdays");
				}
				if (weekdays == null) {
					removeEmptyNodes();
					return;
				}
				// A capacity of 13 fits seven digits and six commas.
				StringBuilder builder = new StringBuilder(7 * 2 - 1);
				for (int i = 0; i < 7; i++) {
					byte bit = (byte) (1 << i);
					if ((weekdays.byteValue() & bit) == bit) {
						if (builder.length() > 0) {
							builder.append(',');
						}
						builder.append(i);
					}
				}
				Element weekdaysElement = document.createElement("weekdays");
				include.appendChild(weekdaysElement);
				Text textNode = document.createTextNode(builder.toString());
				weekdaysElement.appendChild(textNode);
				removeEmptyNodes();
			}

			/**
			 * Appends a scene element with the scene id as the schedule's last child, plus a
			 * matching action, so list and document stay in the same order.
			 */
			public void addScene(Scene scene) {
				inventory.checkEditable();
				inventory.dirty = true;
				Document document = element.getOwnerDocument();
				Element sceneRefElement = document.createElement("scene");
				sceneRefElement.setAttribute("id", String.valueOf(scene.id));
				element.appendChild(sceneRefElement);
				actions.add(new SceneAction(sceneRefElement, scene));
			}

			/**
			 * Appends a new include element only when none exists yet.
			 */
			public final void ensureInclude(Document document) {
				if (include != null) {
					return;
				}
				include = document.createElement("include");
				element.appendChild(include);
			}

			public enum ScheduleKind {
				OneShot,
				DayTimePeriodic,
				Event,
				Interval,
			}

			/**
			 * None and Unknown carry no attribute value, so their toString returns null.
			 */
			public enum SunEvent {
				None(null),
				Unknown(null),
				Sunrise("sunrise"),
				Sunset("sunset");

				public final String value;

				SunEvent(String value) {
					this.value = value;
				}

				@Override
				public String toString() {
					return value;
				}
			}

			public static class SceneAction extends ScheduleAction {
				public final Scene scene;
				public final Element element;

				@Override
				public String getName() {
					return scene.name;
				}

				@Override
				public Scene getScene() {
					return scene;
				}

				@Override
				public Element getElement() {
					return element;
				}

				public SceneAction(Element element, Scene scene) {
					this.scene = scene;
					this.element = element;
				}
			}

			/**
			 * The three accessors call Preconditions.unreachable; the entries of a random action
			 * are read through its actions list.
			 */
			public static class RandomSchedule extends ScheduleAction {

				public final List<ScheduleAction> actions = new LinkedList<Schedule.ScheduleAction>();

				@Override
				public String getName() {
					Preconditions.unreachable();
					return "";
				}

				@Override
				public Scene getScene() {
					Preconditions.unreachable();
					return null;
				}

				@Override
				public Element getElement() {
					Preconditions.unreachable();
					return null;
				}

				public void addAction(ScheduleAction action) {
					actions.add(action);
				}
			}

			public abstract static class ScheduleAction {

				public abstract Element getElement();

				public abstract String getName();

				public abstract Scene getScene();

			}

			/**
			 * Returns the smallest positive id not in use. Example: ids 1, 2 and 4 give 3, and an
			 * empty list gives 1.
			 */
			public static int nextScheduleId(Inventory inventory) {
				Set<Integer> allocated = new HashSet<Integer>();
				for (Schedule sched : getScheduleList(inventory)) {
					allocated.add(sched.getId());
				}
				int i = 1;
				for (;; i++) {
					if (!allocated.contains(i)) {
						break;
					}
				}
				return i;
			}

			/**
			 * The new schedule has only id, description and enabled set, and kind stays null until
			 * a create helper sets it. setEnabled also marks the inventory dirty.
			 */
			public static Schedule createSchedule(Inventory inventory, String description) {
				inventory.checkEditable();
				final int id = nextScheduleId(inventory);
				Document document = getDocument(inventory);
				Element element = document.createElement("schedule");
				element.setAttribute("id", String.valueOf(id));
				element.setAttribute("description", description);

				ensureSchedulesNode(inventory);
				getSchedulesNode(inventory).appendChild(element);
				Schedule sched = new Schedule(inventory, id, description, element);
				sched.setEnabled(true);
				getScheduleList(inventory).add(sched);
				return sched;
			}

			public static Schedule createIntervalSchedule(Inventory inventory, String description, int interval) {
				Schedule result = createSchedule(inventory, description);
				result.setAttr("recurring", "1");
				result.setInterval(interval);
				result.kind = ScheduleKind.Interval;
				return result;
			}

			/**
			 * For None or Unknown, toString is null. No event attribute is written and event stays
			 * null, although kind is set to Event.
			 */
			public static Schedule createEventSchedule(Inventory inventory, String description, SunEvent suntype) {
				Schedule result = createSchedule(inventory, description);
				result.setAttr("recurring", "1");
				result.setAttr("event", suntype);
				result.event = suntype.toString();
				result.kind = ScheduleKind.Event;
				return result;
			}

			public static Schedule createDayTimeSchedule(Inventory inventory, String description, int time) {
				Schedule scheduled = createSchedule(inventory, description);
				scheduled.setAttr("recurring", "1");
				scheduled.kind = ScheduleKind.DayTimePeriodic;
				scheduled.setTime(time);
				return scheduled;
			}
		}

		public static class DeviceBinding extends Binding {

			public final long address;
			public final byte endpoint;

			public DeviceBinding(short clusterId, long address, byte endpoint) {
				super(clusterId);
				this.address = address;
				this.endpoint = endpoint;
			}

			/**
			 * The binding is kept only when its cluster exists on both ends. On the source that
			 * means outputClusters plus some inputClusters; on the target, inputClusters plus
			 * some outputClusters. A missing target or cluster is logged and the binding dropped.
			 * The same target object goes into the source's inputBindings and the target's
			 * outputBindings.
			 */
			@Override
			public void resolve(Application2 application, Inventory inventory) {
				Application2 remote = inventory.findApplicationByAddress(address, endpoint);
				if (remote == null) {
					Log2.warn("si.Inventory",
						String.format(Locale.ENGLISH, "Binding target %016x:%d not found", address, 0xff & (int)endpoint));
					return;
				}
				// The cluster ids are copied because a HashMap keySet view does not accept add.
				// Adding to it directly would throw, and removing from it would delete clusters.
				Set<Short> sourceClusters = new HashSet<Short>(application.outputClusters.keySet());
				Set<Short> destClusters = new HashSet<Short>(remote.inputClusters.keySet());

				if (application.inputClusters.containsKey((short) 1026)) {
					sourceClusters.add((short) 1026);
				}
				if (application.inputClusters.containsKey((short) 1024)) {
					sourceClusters.add((short) 1024);
				}
				if (application.inputClusters.containsKey((short) 1030)) {
					sourceClusters.add((short) 1030);
				}
				if (application.inputClusters.containsKey((short) 1029)) {
					sourceClusters.add((short) 1029);
				}
				if (remote.outputClusters.containsKey((short) 1026)) {
					destClusters.add((short) 1026);
				}
				if (remote.outputClusters.containsKey((short) 1029)) {
					destClusters.add((short) 1029);
				}
				if (!(sourceClusters.contains(clusterId) && destClusters.contains(clusterId))) {
					Log2.warn("si.Inventory", String.format("Invalid binding: source/target cluster does not exist",address, 0xff & (int)endpoint));
					return;
				}
				// One ApplicationTarget object is shared by both sides. It has no equals of its
				// own, so each resolve call adds a new entry. resolvePendingBindings avoids
				// repeats by setting the list to null.
				ApplicationTarget appTarget = new ApplicationTarget(remote);
				Set<BindingTarget> inputBindings = application.inputBindings.get(clusterId);
				if (inputBindings == null) {
					inputBindings = new HashSet<BindingTarget>();
					application.inputBindings.put(clusterId, inputBindings);
				}
				inputBindings.add(appTarget);

				Set<BindingTarget> outputBindings = remote.outputBindings.get(clusterId);
				if (outputBindings == null) {
					outputBindings = new HashSet<BindingTarget>();
					remote.outputBindings.put(clusterId, outputBindings);
				}
				outputBindings.add(appTarget);
			}

			@Override
			public String toString() {
				return String.format(Locale.ENGLISH, "UnresolvedDeviceBinding: %016x:%d %04x", address, 0xff & (int)endpoint, clusterId);
			}
		}

		/**
		 * Only the source side is recorded here; the group gets no reference back to the
		 * application.
		 */
		public static class GroupBinding extends Binding {

			public final short group;

			public GroupBinding(short clusterId, short group) {
				super(clusterId);
				this.group = group;
			}

			@Override
			public void resolve(Application2 application, Inventory inventory) {
				Group group = inventory.findGroupByAddress(this.group);
				if (group == null) {
					Log2.warn("si.Inventory", String.format("Binding target group %04x not found", this.group));
					return;
				}
				GroupTarget groupTarget = new GroupTarget(group);
				Set<BindingTarget> inputBindings = application.inputBindings.get(clusterId);
				if (inputBindings == null) {
					inputBindings = new HashSet<BindingTarget>();
					application.inputBindings.put(clusterId, inputBindings);
				}
				inputBindings.add(groupTarget);
			}

		}

		/**
		 * Built by parseDevice. Its addresses are optional, and the network's PAN id and id are
		 * copied in at construction.
		 */
		public static class Device {

			public Device(int id, ZigbeeNetwork network, Short address16, Integer address32, Long address64, short manufacturer,
					String vendor, String model, String location, Byte status, String date, String build, TimeState time, Inventory inventory) {
				this.id = id;
				this.network = network;
				this.panId = network.panId;
				this.networkId = network.id;
				this.shortAddress = address16;
				this.address32 = address32;
				this.address64 = address64;
				this.manufacturer = manufacturer;
				this.vendor = vendor;
				this.model = model;
				this.location = location;
				this.commissioningStatus = status;
				this.date = date;
				this.build = build;
				this.inventory = inventory;
				this.timeState = time;
			}

			/**
			 * Filled by applyIasCieAttributes when bit 1 of what is set. It is null otherwise, and
			 * null after a decode failure.
			 */
			public Map<Byte, InputConfigCodec.Config> inputConfigs;
			public List<InputConfigCodec.InputDescriptor> inputDescriptors;
			public boolean inputConfigPresent;
			public boolean inputConfigFailed;
			public TimeState timeState;

			public final List<Inventory.Application2> applications = new LinkedList<Inventory.Application2>();
			public final Map<Byte, Inventory.Application2> applicationsByEndpoint = new HashMap<Byte, Inventory.Application2>();
			public final int id;
			public final short panId;
			public final short networkId;
			public final Short shortAddress;
			public final Integer address32;
			public final Long address64;
			public final short manufacturer;
			public final String vendor;
			public final String model;
			public final String location;
			public String date;
			public String build;
			public Byte commissioningStatus;
			public final Inventory inventory;
			public final ZigbeeNetwork network;
			public Inventory.Device.DeviceInfo info;

			/**
			 * Returns a raw Map, so callers cast its values to Application2.
			 */
			public static Map getApplicationsByEndpoint(Device device) {
				return device.applicationsByEndpoint;
			}

			/**
			 * A second application with the same endpoint replaces the map entry, while both stay
			 * in applications.
			 */
			public void addApplication(Application2 application) {
				applications.add(application);
				applicationsByEndpoint.put(application.endpoint, application);
			}

			public static class DeviceInfo {
				public String name;
				public final Element element;

				public DeviceInfo(String string, Element element) {
					this.name = string;
					this.element = element;
				}
			}

			/**
			 * Appends a new device element carrying only the id to the configuration node. It does
			 * not search for an existing element, so callers check info first.
			 */
			public void ensureInfo() {
				inventory.checkEditable();
				Document document = Inventory.getDocument(inventory);
				Element element = document.createElement("device");
				element.setAttribute("id", String.format(Locale.ENGLISH, "%d", this.id));
				this.info = new DeviceInfo(null, element);
				inventory.configurationNode.appendChild(element);
				inventory.dirty = true;
			}

			public Application2 findApplicationByEndpoint(byte endpoint) {
				return applicationsByEndpoint.get(endpoint);
			}

			/**
			 * Prefers address32, then address64, then the 16-bit address, then the id. Example: a
			 * shortAddress of -1 alone gives [ffff], and only id 7 gives #7.
			 */
			public String defaultName() {
				if (address32 != null) {
					return ValueFormatter.formatIntAsHex(address32, null);
				} else
					if (address64 != null) {
						return ValueFormatter.formatLongAsHex(address64, null);
					} else
						if (shortAddress != null) {
							return String.format("[%04x]", shortAddress);
						} else {
							return String.format(Locale.ENGLISH, "#%d", id);
						}
			}

			/**
			 * A non-empty info name wins. Otherwise vendor and model are joined by a space, or
			 * defaultName is used when both are empty, followed by a dash and the location if
			 * present. Example: vendor Vx, model Lamp and location Hall give Vx Lamp - Hall.
			 */
			public String getName() {
				if (info != null && info.name != null && info.name.length() > 0) {
					return info.name;
				}
				StringBuilder name = new StringBuilder();
				boolean hasVendor = !vendor.isEmpty();
				boolean hasModel = !model.isEmpty();
				boolean hasLocation = !location.isEmpty();
				if (hasVendor) {
					name.append(vendor);
				}
				if (hasVendor && hasModel) {
					name.append(' ');
				}
				if (hasModel) {
					name.append(model);
				}
				if (!hasVendor && !hasModel) {
					name.append(defaultName());
				}
				if (hasLocation) {
					name.append(" - ");
					name.append(location);
				}
				return name.toString();
			}

			public ZigbeeNetwork getNetwork() {
				return network;
			}

			/**
			 * Coordinator devices always count as configured. Any other device needs a
			 * description, or an application with a description or a location. fromDocument counts
			 * the rest as unconfigured.
			 */
			public boolean hasConfiguration() {
				if (isCoordinatorDevice()) {
					return true;
				}

				if (info != null) {
					return true;
				}
				for (Application2 appliaction : applications) {
					if (appliaction.info != null) {
						return true;
					} else
						if (appliaction.location != null) {
							return true;
						}
				}
				return false;
			}

			/**
			 * The Long is unboxed for the comparison, so equal values match.
			 */
			public boolean isCoordinatorDevice() {
				if (address64 == null) {
					return false;
				}
				return (address64 == network.address64);
			}

			@Override
			public String toString() {
				String name = (info != null) ? info.name : null;
				return (name != null) ? String.format(Locale.ENGLISH, "Device [%s]: %d/%016x", name, id, address64) : (address32 != null) ? String
						.format(Locale.ENGLISH, "Device: %d/%08x", id, address32) : (address64 != null) ? String.format(Locale.ENGLISH,
						"Device: %d/%016x", id, address64) : String.format(Locale.ENGLISH, "Device: %d", id);
			}

			public void setName(String name) {
				inventory.checkEditable();
				if (info == null) {
					ensureInfo();
				}
				info.name = name;
				info.element.setAttribute("description", name);
				inventory.dirty = true;
			}

		}

		/**
		 * Queued during parsing. resolve is called once per application, by
		 * resolvePendingBindings.
		 */
		public abstract static class Binding {

			public final short clusterId;

			public Binding(short clusterId) {
				this.clusterId = clusterId;
			}

			public abstract void resolve(Application2 application, Inventory inventory);
		}

		/**
		 * getKind returns 0 for an application target and 1 for a group target.
		 */
		public abstract static class BindingTarget {

			public abstract int getKind();
		}

		public static class ApplicationTarget extends BindingTarget {

			public final Application2 application;

			public ApplicationTarget(Application2 application) {
				this.application = application;
			}

			/**
			 * @return the application
			 */
			public Application2 getApplication() {
				return application;
			}

			@Override
			public int getKind() {
				return 0;
			}

		}

		public static class GroupTarget extends BindingTarget {

			public final Group group;

			public GroupTarget(Group group) {
				this.group = group;
			}

			/**
			 * @return the group
			 */
			public Group getGroup() {
				return group;
			}

			@Override
			public int getKind() {
				return 1;
			}

		}

		/**
		 * getIconForLoad and getNameForLoad share the codes 0 to 15. getNameForLoad also handles
		 * -1, the value computeIconIndex returns for unknown types. getIconForType maps the cover
		 * type read in getIconResource.
		 */
		public static class LoadTypes {
			public static int getIconForLoad(int type) {
				switch (type) {
				case 1: {
					return R.drawable.ic_application_lighting;
				}
				case 2: {
					return R.drawable.ic_application_mains_outlet;
				}
				case 3: {
					return R.drawable.ic_application_shade;
				}
				case 4: {
					return R.drawable.ic_application_window;
				}
				case 5: {
					return R.drawable.ic_application_roller;
				}
				case 6: {
					return R.drawable.ic_application_roller_exterior;
				}
				case 7: {
					return R.drawable.ic_application_curtain;
				}
				case 8: {
					return R.drawable.ic_application_projector_screen;
				}
				case 9: {
					return R.drawable.ic_application_awning;
				}
				case 10: {
					return R.drawable.ic_application_shutter;
				}
				case 11: {
					return R.drawable.ic_application_mains_outlet_uk;
				}
				case 12: {
					return R.drawable.ic_thermostat_fan;
				}
				case 13: {
					return R.drawable.ic_application_floor_heating;
				}
				case 14: {
					return R.drawable.ic_application_radiator_heating;
				}
				case 15: {
					return R.drawable.ic_application_water_heater;
				}
				case 0: {
					return R.drawable.ic_application_unused;
				}

				default: {
					return R.drawable.ic_environment_other;
				}

				}
			}

			public static int getNameForLoad(int type) {
				switch (type) {
				case 1: {
					return R.string.load_type_light;
				}
				case 2: {
					return R.string.load_type_socket;
				}
				case 3: {
					return R.string.load_type_window_cover;
				}
				case 4: {
					return R.string.load_type_window;
				}
				case 5: {
					return R.string.load_type_roller;
				}
				case 6: {
					return R.string.load_type_roller_exterior;
				}
				case 7: {
					return R.string.load_type_curtain;
				}
				case 8: {
					return R.string.load_type_projector_screen;
				}
				case 9: {
					return R.string.load_type_awning;
				}
				case 10: {
					return R.string.load_type_shutter;
				}
				case 11: {
					return R.string.load_type_outlet_uk;
				}
				case 12: {
					return R.string.load_type_fan;
				}
				case 13: {
					return R.string.load_type_floor_heating;
				}
				case 14: {
					return R.string.load_type_radiator_heating;
				}
				case 15: {
					return R.string.load_type_water_heater;
				}
				case 0: {
					return R.string.load_type_none;
				}
				case -1: {
					return R.string.load_type_other;
				}

				default: {
					return R.string.load_type_undefined;
				}

				}
			}

			public static int getIconForType(int type) {
				switch (type) {
				case 0: {
					return R.drawable.ic_application_roller;
				}
				case 1: {
					return R.drawable.ic_application_roller;
				}
				case 2: {
					return R.drawable.ic_application_roller_exterior;
				}
				case 3: {
					return R.drawable.ic_application_roller_exterior;
				}
				case 4: {
					return R.drawable.ic_application_curtain;
				}
				case 5: {
					return R.drawable.ic_application_awning;
				}
				case 6: {
					return R.drawable.ic_application_shutter;
				}
				case 7: {
					return R.drawable.ic_application_shade;
				}
				case 8: {
					return R.drawable.ic_application_shade;
				}
				case 9: {
					return R.drawable.ic_application_projector_screen;
				}

				default: {
					return R.drawable.ic_environment_other;
				}
				}
			}
		}

		/**
		 * Masking the sign bit keeps addresses with the top bit set from sorting as negative. Two
		 * addresses that differ only in that bit compare as equal, for example 0x8000000000000001
		 * and 0x1.
		 */
		public static int compareAddresses(long l1, long l2) {
			l1 = l1 & Long.MAX_VALUE;
			l2 = l2 & Long.MAX_VALUE;
			return (l1 > l2) ? 1 : ((l1 < l2) ? -1 : 0);
		}

		/**
		 * Same masking for ints: -1 becomes 0x7fffffff and sorts after every non-negative id.
		 */
		public static int compareIds(int i1, int i2) {
			i1 = i1 & Integer.MAX_VALUE;
			i2 = i2 & Integer.MAX_VALUE;
			return (i1 > i2) ? 1 : ((i1 < i2) ? -1 : 0);
		}

		/**
		 * Bit 0 of state enables getDateTime, and bits 0 and 1 together enable the time checks in
		 * evaluate.
		 */
		public class TimeState {

		public byte flags;
		public byte flagsCheck;
		public int offsetValue;
		public long lastTime;	// in 100 nanosecond ticks
		public byte state;

		public TimeState() {
			state = 0x00;
			lastTime = 0;
		}

		/**
		 * Returns [error, checkStatus, checkTime], where checkStatus is bit 1 of state. error and
		 * checkTime can be true only when bits 0 and 1 are both set. error is true when the
		 * getDateTime value is at most offsetValue. checkTime stays true only with time sync
		 * enabled and either error or a time threshold above offsetValue. Example: state 0x02
		 * gives [false, true, false].
		 */
		public ArrayList<Boolean> evaluate() {
			boolean checkTime = true;
			boolean error = false;
			boolean checkStatus = (this.state & 0x02) == 0x02;
			if ((this.state & 0x03) == 0x03) {
				Pair2<Date, Boolean> dateTime = getDateTime();
				if (dateTime.second) {
					if (dateTime.first.getTime() <= offsetValue) {
						error = true;
					} else {
						error = false;
					}
					if (ServiceLocator.getConnectionManager().timeSync.enabled) {
						if (!error && ServiceLocator.getConnectionManager().getTimeThreshold() <= offsetValue) {
							checkTime = false;
						}
					} else {
						checkTime = false;
					}
				} else {
					checkTime = false;
				}
			} else {
				checkTime = false;
			}
			ArrayList<Boolean> result = new ArrayList<>();
			result.add(error);
			result.add(checkStatus);
			result.add(checkTime);
			return result;
		}

		/**
		 * Without bit 0 of state this returns Date 0 with false. Otherwise now is the system
		 * clock, plus the connection manager's offset when that offset is flagged. The Date is
		 * built from (now - lastTime/10000) / 1000, where dividing by 10000 turns 100 ns ticks
		 * into milliseconds. Example: now 5,000,000 and lastTime 20,000,000,000 give (5,000,000 -
		 * 2,000,000) / 1000 = 3000.
		 */
		public Pair2<Date, Boolean> getDateTime() {
			if ((state & 0x01) != 0x01) {
				return new Pair2<>(new Date(0), false);
			}
			long longvalue = System.currentTimeMillis();
			long now = ServiceLocator.getConnectionManager().timeOffset.second.booleanValue()
					? longvalue + ServiceLocator.getConnectionManager().timeOffset.first.intValue() : longvalue;
			return new Pair2<>(new Date((now - (this.lastTime / 10000)) / 1000), true);
		}

	}
	}
