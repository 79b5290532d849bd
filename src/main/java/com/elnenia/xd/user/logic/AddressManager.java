package com.elnenia.xd.user.logic;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.ReceiverAddress;

/**
 * The user's receiver addresses. Each method returns whether the request was started; results
 * arrive through the ManagerCallback.
 */
public interface AddressManager extends ComInterface {
	public boolean getAllReceiverAddress(ManagerCallback callBack);

	public boolean addReceiverAddress(ManagerCallback callBack, ReceiverAddress address);

	public boolean modifyReceiverAddress(ManagerCallback callBack, ReceiverAddress address);

	public boolean removeReceiverAddress(ManagerCallback callBack, String address_id);

	public boolean setDefaultAddress(ManagerCallback callBack, String address_id);
}
