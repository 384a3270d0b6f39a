/*
 * Install variants that AppController picks based on the package name.
 */
package com.almerix.toptoon.config

enum class PackageType() {
  PACKAGE_TYPE_ORIGIN,
  PACKAGE_TYPE_GOOGLE,
  PACKAGE_TYPE_ONESTORE
}
