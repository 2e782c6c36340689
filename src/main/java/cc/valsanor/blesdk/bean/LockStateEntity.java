/*
 * Carries the result of getLockState as three enums. In FacadeTest, board byte 0x22 gives POPUP,
 * OFF and OPEN, while 0x12 gives RETRACTION and UNLOCK.
 */
package cc.valsanor.blesdk.bean;

/**
 * 门锁状态：锁舌、门磁与门
 */
public class LockStateEntity {
    private SpringBolt springBoltStat;
    private DoorSensor doorSensorStat;
    private Door doorStat;

    public SpringBolt getSpringBoltStat() {
        return springBoltStat;
    }

    public void setSpringBoltStat(SpringBolt springBoltStat) {
        this.springBoltStat = springBoltStat;
    }

    public DoorSensor getDoorSensorStat() {
        return doorSensorStat;
    }

    public void setDoorSensorStat(DoorSensor doorSensorStat) {
        this.doorSensorStat = doorSensorStat;
    }

    public Door getDoorStat() {
        return doorStat;
    }

    public void setDoorStat(Door doorStat) {
        this.doorStat = doorStat;
    }
}
