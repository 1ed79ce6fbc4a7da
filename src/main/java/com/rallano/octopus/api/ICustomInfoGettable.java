package com.rallano.octopus.api;

import android.os.Bundle;
import android.os.RemoteException;

public interface ICustomInfoGettable {

    Bundle getCustomInfo() throws RemoteException;
}
