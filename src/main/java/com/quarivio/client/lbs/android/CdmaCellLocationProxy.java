/*
 * Wraps a platform CellLocation as a CdmaCellLocation and forwards the base station coordinate and
 * id getters to it.
 */
package com.quarivio.client.lbs.android;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

class CdmaCellLocationProxy {
    
    private CdmaCellLocation cell = null;
    
    public CdmaCellLocationProxy(CellLocation cell) {
        // The cast throws ClassCastException for any other CellLocation subtype, so callers must
        // pass a CDMA location; null passes through unchecked.
        this.cell = (CdmaCellLocation) cell;
    }
    
    public CdmaCellLocation getCell() {
        return cell;
    }
    
    /**
     * 基站纬度
     */
    public int getBaseStationLatitude() {        
        return cell.getBaseStationLatitude();
    }

    /**
     * 基站经度
     */
    public int getBaseStationLongitude() {
        return cell.getBaseStationLongitude();
    }
    
    /**
     * 基站编号
     */
    public int getBaseStationId() {
        return cell.getBaseStationId();
    }

    /**
     * 网络编号
     */
    public int getNetworkId() {
        return cell.getNetworkId();
    }
    
    /**
     * 系统编号
     */
    public int getSystemId() {
        return cell.getSystemId();
    }

}
