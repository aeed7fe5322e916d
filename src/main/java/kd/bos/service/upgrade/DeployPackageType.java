/*
 * Maps the package kinds Before, After and Dm to the codes 1, 2 and 3, and converts codes back,
 * throwing on any unknown code.
 */
package kd.bos.service.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

public enum DeployPackageType {
    Before(1), After(2), Dm(3);

	private short nCode;

	private DeployPackageType(int _nCode) {
		this.nCode = (short) _nCode;
	}

	public short getValue() {
		return nCode;
	}

	/**
	 * Scans values() for a matching code. Any other value, such as 0 or 4, throws a KDException
	 * with a localized message.
	 */
	public static DeployPackageType valueOf(short value) {

		for (DeployPackageType item : DeployPackageType.values()) {
			if (item.getValue() == value) {
				return item;
			}
		}

		throw new KDException(String.format(
				ResManager.loadKDString("无法把数值%d转换为DeployPackageType枚举类型",
						"DeployPackageType_0", "bos-mservice-form", new Object[0]),
				value));
	}

	/**
	 * Narrows to short first, so an int outside the short range wraps before the lookup.
	 */
	public static DeployPackageType valueOf(int value) {
		return valueOf((short) value);
	}
}
