/*
 * Holds what getBleInfo reports about a lock's board: its clock, and its hardware and firmware
 * versions as text. In FacadeTest, board bytes 20261216102030, hardware 8 and firmware 3 give
 * 2026-12-16 10:20:30, "8" and "3".
 */
package cc.valsanor.blesdk.bean;

import java.util.Date;

/**
 * 门锁蓝牙板信息：时钟与版本
 */
public class BleInfoEntity {
    private Date clock;
    private String firmwareVersion;
    private String hardwareVersion;

    public Date getClock() {
        return clock;
    }

    public void setClock(Date clock) {
        this.clock = clock;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
