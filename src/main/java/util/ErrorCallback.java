package util;

public abstract interface ErrorCallback {
  public abstract void onErrorFetched(Object paramObject, int paramInt);
}
