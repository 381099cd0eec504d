/*
 * usbiso: the app's JNI library for isochronous IN endpoints, on Linux usbfs.
 *
 * readIso keeps a pipeline of URBs in flight on each usbfs file descriptor, so that no audio is
 * lost between calls: each call reaps one completed URB, copies the bytes its packets received
 * into the Java buffer one after another, and submits the URB again. stopIso discards and reaps
 * the URBs still in flight, so that the interface can be released and the connection closed.
 */
#include <jni.h>

#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

#define URBS_IN_FLIGHT 4
#define MAX_PIPELINES 8
#define WAIT_MS 100

struct pipeline {
    int in_use;
    int fd;
    int endpoint;
    int packet_size;
    int packets;
    int submitted[URBS_IN_FLIGHT];
    struct usbdevfs_urb *urbs[URBS_IN_FLIGHT];
};

static struct pipeline pipelines[MAX_PIPELINES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct pipeline *find(int fd) {
    for (int i = 0; i < MAX_PIPELINES; i++) {
        if (pipelines[i].in_use && pipelines[i].fd == fd) {
            return &pipelines[i];
        }
    }
    return NULL;
}

static int submit(struct pipeline *p, int i) {
    struct usbdevfs_urb *urb = p->urbs[i];
    void *data = urb->buffer;
    memset(urb, 0, sizeof(*urb) + p->packets * sizeof(struct usbdevfs_iso_packet_desc));
    urb->type = USBDEVFS_URB_TYPE_ISO;
    urb->endpoint = (unsigned char) p->endpoint;
    urb->flags = USBDEVFS_URB_ISO_ASAP;
    urb->buffer = data;
    urb->buffer_length = p->packet_size * p->packets;
    urb->number_of_packets = p->packets;
    for (int k = 0; k < p->packets; k++) {
        urb->iso_frame_desc[k].length = (unsigned int) p->packet_size;
    }
    if (ioctl(p->fd, USBDEVFS_SUBMITURB, urb) < 0) {
        return -errno;
    }
    p->submitted[i] = 1;
    return 0;
}

/* Discards the URBs in flight, reaps them, and frees the pipeline (leaking a URB the kernel keeps). */
static void stop(struct pipeline *p) {
    int in_flight = 0;
    for (int i = 0; i < URBS_IN_FLIGHT; i++) {
        if (p->submitted[i]) {
            ioctl(p->fd, USBDEVFS_DISCARDURB, p->urbs[i]);
            in_flight++;
        }
    }
    for (int tries = 0; in_flight > 0 && tries < 10;) {
        struct usbdevfs_urb *urb = NULL;
        if (ioctl(p->fd, USBDEVFS_REAPURBNDELAY, &urb) == 0) {
            for (int i = 0; i < URBS_IN_FLIGHT; i++) {
                if (p->urbs[i] == urb && p->submitted[i]) {
                    p->submitted[i] = 0;
                    in_flight--;
                }
            }
        } else if (errno == EAGAIN) {
            struct pollfd pfd = {.fd = p->fd, .events = POLLOUT};
            poll(&pfd, 1, WAIT_MS);
            tries++;
        } else {
            break;
        }
    }
    for (int i = 0; i < URBS_IN_FLIGHT; i++) {
        if (p->urbs[i] != NULL && !p->submitted[i]) {
            free(p->urbs[i]->buffer);
            free(p->urbs[i]);
        }
    }
    memset(p, 0, sizeof(*p));
}

static struct pipeline *start(int fd, int endpoint, int packet_size, int packets, int *error) {
    struct pipeline *p = NULL;
    for (int i = 0; i < MAX_PIPELINES && p == NULL; i++) {
        if (!pipelines[i].in_use) {
            p = &pipelines[i];
        }
    }
    if (p == NULL) {
        *error = -EMFILE;
        return NULL;
    }
    p->in_use = 1;
    p->fd = fd;
    p->endpoint = endpoint;
    p->packet_size = packet_size;
    p->packets = packets;
    for (int i = 0; i < URBS_IN_FLIGHT; i++) {
        p->urbs[i] = calloc(1, sizeof(struct usbdevfs_urb) + packets * sizeof(struct usbdevfs_iso_packet_desc));
        if (p->urbs[i] == NULL || (p->urbs[i]->buffer = malloc((size_t) packet_size * packets)) == NULL) {
            *error = -ENOMEM;
            stop(p);
            return NULL;
        }
    }
    for (int i = 0; i < URBS_IN_FLIGHT; i++) {
        int result = submit(p, i);
        if (result < 0) {
            *error = result;
            stop(p);
            return NULL;
        }
    }
    return p;
}

static jint read_locked(JNIEnv *env, int fd, int endpoint, jbyteArray buffer, int packet_size, int packets) {
    struct pipeline *p = find(fd);
    if (p != NULL && (p->endpoint != endpoint || p->packet_size != packet_size || p->packets != packets)) {
        stop(p);
        p = NULL;
    }
    if (p == NULL) {
        int error = 0;
        p = start(fd, endpoint, packet_size, packets, &error);
        if (p == NULL) {
            return error;
        }
    }

    struct usbdevfs_urb *urb = NULL;
    while (ioctl(fd, USBDEVFS_REAPURBNDELAY, &urb) < 0) {
        int error = -errno;
        if (error != -EAGAIN) {
            stop(p);
            return error;
        }
        struct pollfd pfd = {.fd = fd, .events = POLLOUT};
        int ready = poll(&pfd, 1, WAIT_MS);
        if (ready == 0 || (ready < 0 && errno == EINTR)) {
            return 0;
        }
        if (ready < 0 || (pfd.revents & (POLLERR | POLLHUP | POLLNVAL))) {
            error = ready < 0 ? -errno : -ENODEV;
            stop(p);
            return error;
        }
    }

    int index = 0;
    while (index < URBS_IN_FLIGHT && p->urbs[index] != urb) {
        index++;
    }
    if (index == URBS_IN_FLIGHT) {
        stop(p);
        return -EIO;
    }
    p->submitted[index] = 0;
    if (urb->status != 0 && urb->status != -EXDEV) {
        int error = urb->status;
        stop(p);
        return error;
    }

    jsize capacity = (*env)->GetArrayLength(env, buffer);
    jint total = 0;
    for (int k = 0; k < urb->number_of_packets; k++) {
        jint received = urb->iso_frame_desc[k].status == 0 ? (jint) urb->iso_frame_desc[k].actual_length : 0;
        if (received > capacity - total) {
            received = capacity - total;
        }
        if (received > 0) {
            (*env)->SetByteArrayRegion(env, buffer, total, received,
                                       (const jbyte *) urb->buffer + (size_t) k * packet_size);
            total += received;
        }
    }

    int result = submit(p, index);
    if (result < 0) {
        stop(p);
        return total > 0 ? total : result;
    }
    return total;
}

JNIEXPORT jint JNICALL Java_com_example_usbaudiomonitor_UsbIsoNative_readIso(
        JNIEnv *env, jobject self, jint fd, jint endpoint, jbyteArray buffer, jint packetSize, jint packets) {
    (void) self;
    if (packetSize <= 0 || packets <= 0) {
        return -EINVAL;
    }
    pthread_mutex_lock(&lock);
    jint result = read_locked(env, fd, endpoint, buffer, packetSize, packets);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_example_usbaudiomonitor_UsbIsoNative_stopIso(JNIEnv *env, jobject self, jint fd) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    struct pipeline *p = find(fd);
    if (p != NULL) {
        stop(p);
    }
    pthread_mutex_unlock(&lock);
}
