package app.ble.base;

public interface BleEventListener extends b.a.a.a.b_2, b.a.a.a.v.a.a.a_2 {
}
