/*
 * Finds nearby Bluetooth devices, searches them for one fixed service UUID and opens an L2CAP link
 * to a found service record. runInquiry must run first. It creates the single listener instance,
 * whose constructor clears the static device and service lists, and it stores the discovery agent
 * used by searchAllServices and the cancel methods. Each blocking step starts an asynchronous
 * JSR-82 operation and then waits on the listener's monitor until the matching completion callback
 * sets a done flag and notifies. Results come back as int codes, and MessageHub.errorMessage holds
 * the exception text or null.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothDiscovery
implements DiscoveryListener {

	private static       DiscoveryAgent agent;
	private static       DiscoveryListener listener;

	/**
	 * Callbacks set the done flags before notifying, and the waiter tests them while holding the
	 * listener's lock. A completion that arrives between the test and wait() therefore blocks on
	 * that lock until wait() releases it, so the notification is not lost.
	 */
	private static volatile boolean inquiryDone      = false;
	private static volatile boolean inquiryCancelled = false;
	/**
	 * Transaction ID of the running service search, or -1 when none is running; cancelSearch
	 * relies on that value.
	 */
	private static volatile int           searchId;
	private static volatile boolean searchDone       = false;
	private static volatile boolean searchCancelled  = false;
	public  static         Vector services;
	private static         Vector devices;

	private BluetoothDiscovery() {
		devices              = new Vector();
		services             = new Vector();
	}

	/**
	 * Returns 0 when at least one device was kept, 1 when the Bluetooth stack throws, 4 when no
	 * device passed deviceDiscovered's filter, and 8 when the inquiry was cancelled.
	 */
	public static final int runInquiry() {
		LocalDevice localDevice;
		try {
			localDevice = LocalDevice.getLocalDevice();
			localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException bse) {
			MessageHub.errorMessage = bse.toString();
			return 1;
		}
		agent                = localDevice.getDiscoveryAgent();
		listener             = new BluetoothDiscovery();
		try {
			synchronized (listener) {
				inquiryDone      = false;
				agent.startInquiry(DiscoveryAgent.GIAC, listener);
				while (!inquiryDone) {
					try {
						listener.wait();
					} catch (InterruptedException ie) {
					}
				}
				if (inquiryCancelled) {
					MessageHub.errorMessage = null;
					return 8;
				}
			}
		} catch (BluetoothStateException bse) {
			MessageHub.errorMessage = bse.toString();
			return 1;
		}
		if (devices.size() == 0) {
			MessageHub.errorMessage = null;
			return 4;
		}
		MessageHub.errorMessage = null;
		return 0;
	}

	/**
	 * Searches one device at a time. Returns 0 if any record was found, 5 if none was, 1 on a
	 * stack error, and 8 as soon as a search is cancelled, leaving the remaining devices
	 * unsearched.
	 */
	public static final int searchAllServices() {
		searchId = -1;
		try {
			Enumeration enumeration = devices.elements();
			while (enumeration.hasMoreElements()) {
				RemoteDevice remoteDevice = 
				                (RemoteDevice) enumeration.nextElement();
				synchronized (listener) {
					searchDone      = false;
					// Attribute IDs 0x0100 to 0x0102 are requested in addition to the default
					// attributes of each matching record.
					int[] attrIDs = new int[] { 0x0100, 0x0101, 0x0102 };
					UUID[] uuids = new UUID[] {
		                                    new UUID("fe7b048017c611dbac5d0800200c9a66", false)
					                        };
					searchId = agent.searchServices(attrIDs,
					                                uuids,
					                                remoteDevice,
					                                listener);
					while (!searchDone) {
						try {
							listener.wait();
						} catch (InterruptedException ie) {
						}
					}
					if (searchCancelled) {
						MessageHub.errorMessage = null;
						return 8;
					}
				}
			}
		} catch (BluetoothStateException bse) {
			MessageHub.errorMessage = bse.toString();
			return 1;
		}
		if (services.size() == 0) {
			MessageHub.errorMessage = null;
			return 5;
		}
		MessageHub.errorMessage = null;
		return 0;
	}

	public static void cancelInquiry() {
		if (listener != null) {
			agent.cancelInquiry(listener);
		}
	}

	public static void cancelSearch() {
		if (searchId != -1) {
			agent.cancelServiceSearch(searchId);
		}
	}

	private static String getServiceUrl(ServiceRecord serviceRecord) {
		return serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
		                                      false);
	}

	/**
	 * Returns 0 after handing the connection to a new ReceiverThread, 3 on an IOException, and 6
	 * on any other exception.
	 */
	public static int connect(ServiceRecord serviceRecord) {
		try {
			L2CAPConnection connection = 
                 (L2CAPConnection) Connector.open(getServiceUrl(serviceRecord));
			MessageHub.receiver          = new ReceiverThread(connection);
			MessageHub.errorMessage      = null;
			return 0;
		} catch (IOException ioe) {
			MessageHub.errorMessage = "Connector.open: " + ioe.toString();
			return 3;
		} catch (Exception exception) {
			MessageHub.errorMessage = exception.toString();
			return 6;
		}
	}

	public final void deviceDiscovered(RemoteDevice remoteDevice,
	                                   DeviceClass deviceClass) {
		   // Only devices whose major device class is 0x0200 are kept, and each device is kept at
		   // most once.
		   if ((deviceClass.getMajorDeviceClass() == 0x0200) &&
		       !devices.contains(remoteDevice)) {
				devices.addElement(remoteDevice);
		}
	}

	public final void servicesDiscovered(int transID,
	                                     ServiceRecord[] serviceRecords) {
		// Records are appended from the last array element to the first.
		for (int n = serviceRecords.length; --n >= 0;) {
			services.addElement(serviceRecords[n]);
		}
	}

	public final void inquiryCompleted(int discType) {
		inquiryDone      = true;
		inquiryCancelled = (discType == DiscoveryListener.INQUIRY_TERMINATED);
		synchronized (this) {
			notify();
		}
	}

	public final void serviceSearchCompleted(int transID,
	                                         int responseCode) {
		searchId         = -1;
		searchDone       = true;
		searchCancelled  = (responseCode == 
		                    DiscoveryListener.SERVICE_SEARCH_TERMINATED);
		synchronized (this) {
			notify();
		}
	}
}
