public class DataGen { public static void main(String[] a) {} }
