package com.galtavia.recordutil;

public final class R {
  private R() {}
}
